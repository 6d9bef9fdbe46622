/*
 * Shows the user's bids in two tabs, each a WoDeChuJiaChildFragment bound to status "9" or "17".
 * Pull-to-refresh hides its indicator after 400 ms and tells both pages to reload; loading more is
 * turned off.
 */
package com.lanlevan.auctionapp.fragment.neworder

import androidx.fragment.app.Fragment

import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.view.TabViewPagerAdapter

import kotlinx.android.synthetic.main.fragment_pai_mai_wode_chujia.*

/**
 * 拍卖 我的出价
 * */
class PaiMaiWoDeChuJiaFragment : BaseFragment() {

    private val fragments = ArrayList<Fragment>()

    override fun initData() {
        initViewPager()
        smartRefreshLayout.setOnRefreshListener {
            it.finishRefresh(400)
            updataFragment();
        }
        smartRefreshLayout.setEnableLoadMore(false)
    }

    // Casts by index, so fragments must hold exactly these two child fragments in this order,
    // which initViewPager ensures before any refresh can fire.
    private fun updataFragment() {
        (fragments[0] as WoDeChuJiaChildFragment).refresh()
        (fragments[1] as WoDeChuJiaChildFragment).refresh()
    }

    private fun initViewPager() {
        val tabs =
            listOf("进行中", "已结束");
        //进行中
        val runningFragment =
            WoDeChuJiaChildFragment().bindStatus("9")
        //已结束
        val endedFragment =
            WoDeChuJiaChildFragment().bindStatus("17")

        fragments.add(runningFragment)
        fragments.add(endedFragment)

        viewPagerPaiMai.adapter = TabViewPagerAdapter(childFragmentManager, fragments, tabs)
        tabLayout.setViewPager(viewPagerPaiMai)
        // A limit of 2 keeps both pages alive, so refresh() reaches pages that are not on screen.
        viewPagerPaiMai.offscreenPageLimit = 2
    }

    override fun initView() = R.layout.fragment_pai_mai_wode_chujia

}
