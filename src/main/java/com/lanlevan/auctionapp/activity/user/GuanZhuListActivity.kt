/*
 * Shows two fragments as swipeable tabs under a titled header with a back button. initViewPager
 * fills the fragment list, builds the adapter from it and titleList, and then binds the
 * SlidingTabLayout to the same pager.
 */
package com.lanlevan.auctionapp.activity.user

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.fragment.GuanZhuHuaTiFragment
import com.lanlevan.auctionapp.fragment.GuanZhuOfPaiMaiFragment
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay

class GuanZhuListActivity : BaseActivity() {
    /**
     * fragments and titleList are paired by index, so the first fragment goes with the first
     * title. Adding a page means adding to both lists in the same order.
     */
    private val fragments = ArrayList<Fragment>()
    private val titleList = arrayListOf<String>("拍卖", "话题")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guan_zhu_list)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "我的关注"
        initViewPager()
    }

    private fun initViewPager() {
        fragments.add(GuanZhuOfPaiMaiFragment())
        fragments.add(GuanZhuHuaTiFragment())
        findViewById<ViewPager>(R.id.viewPagerPaiMai).adapter = TabViewPagerAdapter(supportFragmentManager, fragments, titleList)
        // Runs after the adapter is set, because the tab layout reads the pager's adapter when it
        // is attached.
        findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(findViewById<ViewPager>(R.id.viewPagerPaiMai))
    }
}
