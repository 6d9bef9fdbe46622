/*
 * Shows a user's orders under two tabs, and each tab hosts one fragment in frameLayout. The
 * intent's position picks the opening tab: 0 opens the first tab and any other value opens the
 * second. Only the fragment of the opening tab is bound to positionChild; the other tab's fragment
 * is bound to 0. Tapping a tab hides every existing fragment, resets both tab styles and
 * highlights the tapped tab. It then adds that tab's fragment on first use or shows the one
 * already added, all in one transaction.
 */
package com.lanlevan.auctionapp.activity.user

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentTransaction

import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.fragment.order.JiPaiOrderFragment
import com.lanlevan.auctionapp.fragment.order.KuaiPaiOrderFragment
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_order.*

class OrderActivity : BaseActivity(),View.OnClickListener {
    private var jiPaiOrderFragment: JiPaiOrderFragment?=null
    private var kuaiPaiOrderFragment: KuaiPaiOrderFragment?=null
    // Both values are read once from the intent and never change, so a later tab switch still uses
    // the starting values. Example: position 1 with positionChild 2 opens the second tab bound to
    // 2, and tapping the first tab later builds it bound to 0.
    private var position=0
    private var positionChild=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        ivBack.clickDelay {
            finish()
        }
        position=intent.getIntExtra("position",0)
        positionChild=intent.getIntExtra("positionChild",0)

        tvMyJiPai.setOnClickListener(this)
        tvMyKuaiPai.setOnClickListener(this)
        // A recreated screen gets back the lists its fragment manager restored.
        jiPaiOrderFragment = supportFragmentManager.findFragmentByTag("jiPai") as JiPaiOrderFragment?
        kuaiPaiOrderFragment = supportFragmentManager.findFragmentByTag("kuaiPai") as KuaiPaiOrderFragment?

        if (position==0){
            // performClick runs onClick, so the opening tab goes through the same path as a tap.
            tvMyJiPai.performClick()
        }else{
            tvMyKuaiPai.performClick()
        }
    }

    override fun onClick(v: View?) {
        // A single transaction per tap makes the hides, the add or show, and the commit take
        // effect together.
        val transaction = supportFragmentManager.beginTransaction()
        when(v?.id){
            R.id.tvMyJiPai->{
                hideAllFragment(transaction)
                restoreUI()
                tvMyJiPai.setTextColor(resources.getColor(R.color.white))
                tvMyJiPai.setBackgroundResource(R.drawable.share_soliddda76b_roundleft2)
                if (jiPaiOrderFragment==null){
                    if (position==0){
                        jiPaiOrderFragment= JiPaiOrderFragment().bindPosition(positionChild)
                    }else{
                        jiPaiOrderFragment= JiPaiOrderFragment().bindPosition(0)
                    }
                    // This tag is what findFragmentByTag in onCreate looks up when the screen is
                    // recreated.
                    transaction.add(R.id.frameLayout, jiPaiOrderFragment!!, "jiPai")
                }else{
                    transaction.show(jiPaiOrderFragment!!)
                }
            }
            R.id.tvMyKuaiPai->{
                hideAllFragment(transaction)
                restoreUI()
                tvMyKuaiPai.setTextColor(resources.getColor(R.color.white))
                tvMyKuaiPai.setBackgroundResource(R.drawable.share_soliddda76b_roundright2)
                if (kuaiPaiOrderFragment==null){
                    if (position==0){
                        kuaiPaiOrderFragment= KuaiPaiOrderFragment().bindPosition(0)
                    }else{
                        kuaiPaiOrderFragment= KuaiPaiOrderFragment().bindPosition(positionChild)
                    }
                    transaction.add(R.id.frameLayout, kuaiPaiOrderFragment!!, "kuaiPai")
                }else{
                    transaction.show(kuaiPaiOrderFragment!!)
                }
            }
        }
        transaction.commit()
    }

    /**
     * 恢复默认ui
     */
    private fun restoreUI(){
        // Clears the highlight from both tabs before onClick styles the selected one. Setting the
        // background to null removes the rounded shape.
        tvMyJiPai.background=null
        tvMyKuaiPai.background=null
        tvMyJiPai.setTextColor(resources.getColor(R.color.color_333))
        tvMyKuaiPai.setTextColor(resources.getColor(R.color.color_333))
    }

    private fun hideAllFragment(fragmentTransaction: FragmentTransaction) {
        // Fragments not created yet are skipped, so on the first tap only the fragments that exist
        // are hidden.
        if (jiPaiOrderFragment!=null)fragmentTransaction.hide(jiPaiOrderFragment!!)
        if (kuaiPaiOrderFragment!=null)fragmentTransaction.hide(kuaiPaiOrderFragment!!)
    }
}
