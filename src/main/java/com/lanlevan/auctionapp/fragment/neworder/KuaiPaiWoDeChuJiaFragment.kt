/*
 * Shows the fast-auction bids in two tabs, each a child list fragment, one bound to status "9" and
 * one to "17". updataFragment reloads both from page 1. Pull-to-refresh calls it, but refresh is
 * switched off here, so other code has to call it.
 */
package com.lanlevan.auctionapp.fragment.neworder

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.SlidingTabLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.view.TabViewPagerAdapter

/**
 * 快拍我的出价  包含两个子页面
 */
class KuaiPaiWoDeChuJiaFragment : BaseFragment() {

    private val fragments = arrayListOf<Fragment>()

    override fun initView(): Int {
        return R.layout.fragment_pai_mai_wode_chujia
    }

    override fun initData() {
        initViewPager()

        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            it.finishRefresh(400)
            updataFragment()
        }
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableRefresh(false)

    }

    /**
     * Casts by index, so it relies on the order in initViewPager and must run only after initData.
     */
    fun updataFragment() {
        (fragments[0] as KuaiPaiWoDeChuJiaChildFragment).refresh()
        (fragments[1] as KuaiPaiWoDeChuJiaChildFragment).refresh()
    }

    private fun initViewPager() {
        fragments.add(KuaiPaiWoDeChuJiaChildFragment().bindStatus("9"))
        fragments.add(KuaiPaiWoDeChuJiaChildFragment().bindStatus("17"))

        view!!.findViewById<ViewPager>(R.id.viewPagerPaiMai).adapter =
            TabViewPagerAdapter(
                childFragmentManager,
                fragments,
                listOf("进行中", "已结束")
            )

        view!!.findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(view!!.findViewById<ViewPager>(R.id.viewPagerPaiMai))
        // With just two pages, a limit of 2 keeps both child fragments alive when the other tab is
        // shown.
        view!!.findViewById<ViewPager>(R.id.viewPagerPaiMai).setOffscreenPageLimit(2)

    }


}
