/*
 * Shows the comma-separated images from the "image" extra as swipeable pages, one ImageFragment
 * per entry with an empty tab title, and opens on the "position" extra, default 0.
 */
package com.lanlevan.auctionapp.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.fragment.ImageFragment
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import kotlinx.android.synthetic.main.activity_image.*

class ImageActivity : BaseActivity(){
    

    private val fragments = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        val image = intent.getStringExtra("image")
        // "a.jpg,b.jpg" gives two pages; a missing or empty extra still splits into one empty
        // string, so one page is always created.
        for(img in (image ?: "").split(",")){
            fragments.add(ImageFragment().bindData(img))
            titleList.add("")
        }

        viewPager.adapter = TabViewPagerAdapter(supportFragmentManager, fragments, titleList)
        viewPager.currentItem = intent.getIntExtra("position",0)
    }


}
