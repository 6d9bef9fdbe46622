/*
 * Hosts a one-page pager holding a KuaiPaiChildFragment, plus a bar of sort controls that push
 * their state into that child. orderByBrowseNum and orderByPrice each cycle 0→1→2→0 on every tap,
 * and they exclude each other: tapping one resets the other to 0 and repaints its label as
 * unselected. After each change, updataFragment sends both values and newBid to the child's
 * refresh. Pull-to-refresh re-sends the same state, and load-more is turned off.
 */
package com.lanlevan.auctionapp.fragment.neworder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.flyco.tablayout.SlidingTabLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.view.NoScrollViewPager
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay

class KuaiPaiJinXingZhongFragment : BaseFragment() {
    // 0: unsorted, 1 and 2: the two sort directions
    private var orderByBrowseNum: Int = 0

    /**
     * Same 0/1/2 encoding as orderByBrowseNum. State 1 shows icon_select_xia and state 2 shows
     * icon_select_shang.
     */
    private var orderByPrice: Int = 0

    /**
     * Sent as the third argument of refresh; this class only ever assigns it false.
     */
    private var newBid: Boolean = false

    /**
     * Index 0 must hold a KuaiPaiChildFragment, because updataFragment casts it without checking.
     */
    private val fragments = ArrayList<Fragment>()

    override fun initData() {
        // The pager is built first so that fragments[0] exists before the refresh listener or any
        // tap can reach updataFragment.
        initViewPager()
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener {
                // The indicator closes after 400 ms whether or not the child has finished
                // reloading.
                it.finishRefresh(400)
                updataFragment()
            }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(
            false
        )
        initViewClick()
    }

    private fun initViewClick() {
        requireView().findViewById<TextView>(R.id.tvMoRen).clickDelay {
            // Toggles the llChuJia panel: a visible panel is hidden, and a hidden or invisible one
            // is shown.
            if (requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility =
                    View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility =
                    View.VISIBLE
            }
        }
        // Choosing this option marks it selected with a check icon, resets the tvMoRen label,
        // clears newBid and hides the panel. The two sort fields keep their current values when it
        // is sent.
        requireView().findViewById<TextView>(R.id.tvIsMoRen).clickDelay {
            requireView().findViewById<TextView>(R.id.tvIsMoRen).isSelected = true
            requireView().findViewById<TextView>(R.id.tvIsMoRen)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    resources.getDrawable(R.mipmap.icon_duigou), null
                )
            requireView().findViewById<TextView>(R.id.tvMoRen).text = "默认"
            newBid = false
            requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility =
                View.GONE
            updataFragment()
        }
//        热度选择
        requireView().findViewById<TextView>(R.id.tvReDu).clickDelay {
            // Three taps walk 0→1→2→0, and the third tap turns sorting by this field off.
            when (orderByBrowseNum) {
                0 -> orderByBrowseNum = 1
                1 -> orderByBrowseNum = 2
                2 -> orderByBrowseNum = 0
            }
            // Only the price label is reset here; the tapped label is repainted by updataTvReDu.
            orderByPrice = 0
            requireView().findViewById<TextView>(R.id.tvJiaGe)
                .setTextColor(resources.getColor(R.color.color_333))
            requireView().findViewById<TextView>(R.id.tvJiaGe)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    resources.getDrawable(R.mipmap.icon_noselect), null
                )
            updataTvReDu()
        }
//        价格选择
        requireView().findViewById<TextView>(R.id.tvJiaGe).clickDelay {
            when (orderByPrice) {
                0 -> orderByPrice = 1
                1 -> orderByPrice = 2
                2 -> orderByPrice = 0
            }
            // Mirrors the heat branch: the other field is reset to 0 and its label is repainted as
            // unselected.
            orderByBrowseNum = 0
            requireView().findViewById<TextView>(R.id.tvReDu)
                .setTextColor(resources.getColor(R.color.color_333))
            requireView().findViewById<TextView>(R.id.tvReDu)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    resources.getDrawable(R.mipmap.icon_noselect), null
                )
            updataTvPrice()
        }
    }

    private fun updataTvReDu() {
        // State 0 shows color_333 with icon_noselect; states 1 and 2 both show color_DDA76B and
        // differ only in the arrow icon.
        when (orderByBrowseNum) {
            0 -> {
                requireView().findViewById<TextView>(R.id.tvReDu)
                    .setTextColor(resources.getColor(R.color.color_333))
                requireView().findViewById<TextView>(R.id.tvReDu)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        resources.getDrawable(R.mipmap.icon_noselect), null
                    )
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.tvReDu)
                    .setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvReDu)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        resources.getDrawable(R.mipmap.icon_select_xia), null
                    )
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tvReDu)
                    .setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvReDu)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        resources.getDrawable(R.mipmap.icon_select_shang), null
                    )
            }
        }
        // The child is refreshed on every tap, including the one that returns to 0.
        updataFragment()
    }

    private fun updataTvPrice() {
        when (orderByPrice) {
            0 -> {
                requireView().findViewById<TextView>(R.id.tvJiaGe)
                    .setTextColor(resources.getColor(R.color.color_333))
                requireView().findViewById<TextView>(R.id.tvJiaGe)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        resources.getDrawable(R.mipmap.icon_noselect), null
                    )
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.tvJiaGe)
                    .setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvJiaGe)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        resources.getDrawable(R.mipmap.icon_select_xia), null
                    )
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tvJiaGe)
                    .setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvJiaGe)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        resources.getDrawable(R.mipmap.icon_select_shang), null
                    )
            }
        }
        // Same refresh as in updataTvReDu, carrying the just-reset orderByBrowseNum of 0.
        updataFragment()
    }

    /**
     * Throws ClassCastException if fragments[0] is not a KuaiPaiChildFragment, or IndexOutOfBounds
     * if it runs before initViewPager.
     */
    private fun updataFragment() {
        (fragments[0] as KuaiPaiChildFragment).refresh(orderByBrowseNum, orderByPrice, newBid)
    }

    private fun initViewPager() {
        // Single page, matching the one title passed to the adapter.
        fragments.add(KuaiPaiChildFragment())
        requireView().findViewById<NoScrollViewPager>(R.id.viewPagerKuaiPai)
            .setAdapter(
                TabViewPagerAdapter(
                    childFragmentManager,
                    fragments,
                    listOf("进行中")
                )
            )
        requireView().findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(
            requireView().findViewById<NoScrollViewPager>(
                R.id.viewPagerKuaiPai
            )
        )
        // With only one page, this limit keeps that page and nothing beyond it.
        requireView().findViewById<NoScrollViewPager>(R.id.viewPagerKuaiPai).offscreenPageLimit = 1
    }

    override fun initView(): Int = R.layout.fragment_kuai_pai_ing
}
