/*
 * Feeds a fixed list of fragments and their tab titles to a state-saving pager, matching each
 * fragment to its title by position. The titles can be replaced later, and the pager is then told
 * to refresh.
 */
package com.lanlevan.auctionapp.view

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabViewPagerAdapter(
    fm: FragmentManager, fragmentList: List<Fragment>,
    // TAB的标题
    titleList: List<String>
) : FragmentStatePagerAdapter(fm) {

    private var fragmentList: List<Fragment> = arrayListOf()
    private var titleList: MutableList<String> = arrayListOf()

    init {
        this.fragmentList = fragmentList
        this.titleList = titleList.toMutableList()
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titleList[position]
    }

    fun setPageTitle(titles: MutableList<String>) {
        // Keeps the caller's list itself rather than a copy, then makes the pager ask for every
        // title again.
        titleList = titles
        notifyDataSetChanged()
    }

    override fun getItemPosition(`object`: Any): Int {
        // 重写这个方法，实现数据的更新
        val index = fragmentList.indexOf(`object`)
        return if (index >= 0) {
            // Fragments still in the list keep the base class answer. Any fragment no longer found
            // is reported as gone, so the pager drops it on refresh.
            super.getItemPosition(`object`)
        } else POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // 不销毁fragment
    }
}
