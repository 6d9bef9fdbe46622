/*
 * Builds a tab strip over a pager of eight KuaiPaiOrderChildFragment pages, one per titleList
 * entry, each given a status string and its tab index. Call bindPosition first; initData then
 * builds the pages, attaches the adapter and tab layout, and opens the stored tab.
 */
package com.lanlevan.auctionapp.fragment.order

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.SlidingTabLayout
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.view.TabViewPagerAdapter

class KuaiPaiOrderFragment : BaseFragment() {

    /**
     * Tab to show first; ViewPager clamps an out-of-range value to its first or last page.
     */
    private var position = 0
    private val fragments = ArrayList<Fragment>()
    private val titleList = arrayListOf("全部", "待审核", "待支付", "待开始", "进行中", "待发货", "待收货", "已完成")



    fun bindPosition(_position: Int):KuaiPaiOrderFragment{
        this.position = _position
        return this
    }

    override fun initView(): Int {
        // Reuses the JiPai layout, so that layout must hold both viewPagerPaiMai and tabLayout.
        return R.layout.fragment_jipai
    }

    override fun initData() {
        initViewPager()
    }

    private fun initViewPager() {
        fragments.add(KuaiPaiOrderChildFragment().bindData("", 0))
        fragments.add(KuaiPaiOrderChildFragment().bindData("0", 1))
        // Differs from the JiPai list only here: the third page filters on "5".
        fragments.add(KuaiPaiOrderChildFragment().bindData("5", 2))
        fragments.add(KuaiPaiOrderChildFragment().bindData("7,8", 3))
        fragments.add(KuaiPaiOrderChildFragment().bindData("9,10", 4))
        fragments.add(KuaiPaiOrderChildFragment().bindData("11", 5))
        fragments.add(KuaiPaiOrderChildFragment().bindData("12", 6))
        fragments.add(KuaiPaiOrderChildFragment().bindData("13,14", 7))
        view!!.findViewById<ViewPager>(R.id.viewPagerPaiMai).adapter =
            TabViewPagerAdapter(childFragmentManager, fragments, titleList)
        view!!.findViewById<SlidingTabLayout>(R.id.tabLayout)
            .setViewPager(view!!.findViewById(R.id.viewPagerPaiMai))
        view!!.findViewById<ViewPager>(R.id.viewPagerPaiMai).currentItem = position
    }

}
