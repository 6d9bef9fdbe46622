/*
 * Hosts a tabbed pager of auction orders with five tabs. Each tab is a child fragment bound to one
 * status filter, and the screen opens on the tab given by the "position" extra, or the first tab
 * by default.
 */
package com.lanlevan.auctionapp.activity.user.jingpai

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.fragment.order.JingPaiOrderChildFragment
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_jing_pai_order.*

class JingPaiOrderActivity : BaseActivity() {
    // Index i here must match titleList[i], because the adapter pairs them by position.
    private val fragments: ArrayList<Fragment> = ArrayList()
    private val titleList = arrayListOf("待付款", "待发货", "待收货", "已完成", "售后")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jing_pai_order)

        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "我的竞拍"

        initViewPager()
    }

    private fun initViewPager() {
        fragments.add(JingPaiOrderChildFragment().bindData("10"))
        fragments.add(JingPaiOrderChildFragment().bindData("11"))
        fragments.add(JingPaiOrderChildFragment().bindData("12"))
        // One tab covers two status codes, passed as a single comma-separated string.
        fragments.add(JingPaiOrderChildFragment().bindData("13,14"))
        fragments.add(JingPaiOrderChildFragment().bindData("16"))

        viewPagerPaiMai.adapter = TabViewPagerAdapter(supportFragmentManager, fragments, titleList)
        tabLayout.setViewPager(viewPagerPaiMai)
        // Set after the tab strip is attached, so the strip follows the pager to the requested
        // tab.
        viewPagerPaiMai.currentItem = intent.getIntExtra("position", 0)
    }
}
