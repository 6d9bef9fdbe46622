/*
 * Builds a tab strip over a pager of eight JiPaiOrderChildFragment pages, one per titleList entry,
 * each given a status string and its own tab index. Call bindPosition before the view is set up;
 * initData then builds the pages, attaches the adapter and tab layout, and opens the stored tab.
 */
package com.lanlevan.auctionapp.fragment.order

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.SlidingTabLayout
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.view.TabViewPagerAdapter

class JiPaiOrderFragment : BaseFragment() {

    /**
     * Tab to show first; ViewPager clamps an out-of-range value to its first or last page.
     */
    private var position = 0
    private val fragments = ArrayList<Fragment>()
    private val titleList = arrayListOf("全部", "待审核", "待寄出", "待开始", "进行中", "待发货", "待收货", "已完成")



    fun bindPosition(_position: Int):JiPaiOrderFragment{
        this.position = _position
        return this
    }

    override fun initView(): Int {
        return R.layout.fragment_jipai
    }

    override fun initData() {
        initViewPager()
    }

    private fun initViewPager() {
        // The first page gets an empty status string; the others get one status or a
        // comma-separated pair such as "7,8".
        fragments.add(JiPaiOrderChildFragment().bindData("", 0))
        fragments.add(JiPaiOrderChildFragment().bindData("0", 1))
        fragments.add(JiPaiOrderChildFragment().bindData("3", 2))
        fragments.add(JiPaiOrderChildFragment().bindData("7,8", 3))
        fragments.add(JiPaiOrderChildFragment().bindData("9,10", 4))
        fragments.add(JiPaiOrderChildFragment().bindData("11", 5))
        fragments.add(JiPaiOrderChildFragment().bindData("12", 6))
        fragments.add(JiPaiOrderChildFragment().bindData("13,14", 7))
        // The adapter is set before setViewPager because the tab layout builds its tabs from the
        // pager's adapter.
        view!!.findViewById<ViewPager>(R.id.viewPagerPaiMai).adapter =
            TabViewPagerAdapter(childFragmentManager, fragments, titleList)
        view!!.findViewById<SlidingTabLayout>(R.id.tabLayout)
            .setViewPager(view!!.findViewById(R.id.viewPagerPaiMai))
        view!!.findViewById<ViewPager>(R.id.viewPagerPaiMai).currentItem = position
    }

}
