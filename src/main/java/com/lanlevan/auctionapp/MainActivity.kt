/*
 * Switches the five bottom tabs in one fragment transaction. Every tab page the fragment manager
 * already holds is hidden, then the requested page is shown, or added if it does not exist yet.
 * Pages are looked up by the tags "tab1" to "tab5", which tie a tab index to its page. Both taps
 * and ToMainIndexEvent go through showTab.
 */
package com.lanlevan.auctionapp

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.event.ToMainIndexEvent
import com.lanlevan.auctionapp.fragment.JiaoLiuFragment
import com.lanlevan.auctionapp.fragment.ShouYeFragment
import com.lanlevan.auctionapp.fragment.WoDeFragment
import com.lanlevan.auctionapp.fragment.neworder.KuaiPaiFragment2
import com.lanlevan.auctionapp.fragment.neworder.PaiMaiFragment2
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The tab host: 1 home, 2 auctions, 3 fast auctions, 4 community, 5 me. Each tab's page is made
 * the first time the tab is shown and kept, hidden, while another tab is in front.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Position i in this list is tab i + 1, the same numbering that createTabFragment and
        // showTab use.
        listOf(tvTabShouYe, tvTabPaiMai, tvTabKuaiPai, tvTabJiaoLiu, tvTabWoDe).forEachIndexed { i, tab ->
            tab.clickDelay { showTab(i + 1) }
        }
        showTab(1)
    }

    private fun createTabFragment(index: Int): Fragment? = when (index) {
        1 -> ShouYeFragment()
        2 -> PaiMaiFragment2()
        3 -> KuaiPaiFragment2()
        4 -> JiaoLiuFragment()
        5 -> WoDeFragment()
        else -> null
    }

    /**
     * An index outside 1..5 unselects every tab view, hides every page and adds nothing.
     */
    fun showTab(index: Int) {
        listOf(tvTabShouYe, tvTabPaiMai, tvTabKuaiPai, tvTabJiaoLiu, tvTabWoDe).forEachIndexed { i, tab ->
            tab.isSelected = i + 1 == index
        }
        val transaction = supportFragmentManager.beginTransaction()
        for (i in 1..5) {
            supportFragmentManager.findFragmentByTag("tab$i")?.let { transaction.hide(it) }
        }
        val shown = supportFragmentManager.findFragmentByTag("tab$index")
        if (shown != null) {
            transaction.show(shown)
        } else {
            createTabFragment(index)?.let { transaction.add(R.id.flMain, it, "tab$index") }
        }
        // commitAllowingStateLoss lets a switch made from an event go through even after the state
        // is saved, though such a change may then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onToMainIndexEvent(event: ToMainIndexEvent) {
        showTab(event.index)
    }
}
