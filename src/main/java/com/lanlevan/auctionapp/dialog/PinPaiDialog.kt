/*
 * Bottom sheet that lists brands grouped by initial letter, with each group shown as a 3-column
 * grid, and lets the user mark one brand or, when isSingle is false, several. Selections are
 * written straight into the isCheck flags of the list passed in, so the caller reads the result
 * from its own list; onClick carries no data. The side bar scrolls to a group whose initial
 * matches the touched letter. The reset control clears every flag. After each change,
 * getSelectNumber recounts the flags and updates the commit label.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.flyco.dialog.widget.base.BottomBaseDialog
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.BrandListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.MaxHeightRecyclerView
import com.lanlevan.auctionapp.view.SideBar
import com.lanlevan.auctionapp.view.clickDelay

class PinPaiDialog(
    context: Context,
    var mBrandList: ArrayList<BrandListM.DataBean>,
    var isSingle: Boolean = true
) : BottomBaseDialog<PinPaiDialog>(context) {
    private var onClickLister: OnClickLister? = null

    /**
     * Assigned in setUiBeforShow before getSelectNumber first reads it; the reset handler reads it
     * only on a later click.
     */
    private lateinit var tvCommit: TextView

    private var myContext: Context = context
    private val customView =
        LayoutInflater.from(context).inflate(R.layout.dialog_pinpai, null)

    fun setOnClick(onClickLister: OnClickLister): PinPaiDialog {
        this.onClickLister = onClickLister
        return this
    }

    override fun setUiBeforShow() {
        val recyclerViewPinPai = customView.findViewById<MaxHeightRecyclerView>(R.id.recyclerViewPinPai)
        val sideBar = customView.findViewById<SideBar>(R.id.sideBar)
        // Every group whose initial matches scrolls in turn, so if two groups share an initial,
        // the last one is where the list ends up.
        sideBar.setOnTouchingLetterChangedListener{ s ->
            mBrandList.forEachIndexed { index, dataBean ->
                if (dataBean.nameInitial == s){
                    recyclerViewPinPai.scrollToPosition(index)
                }
            }
        }
        val adapter = MyAdapter(mBrandList)
        recyclerViewPinPai.adapter = adapter

        val ivClose = customView.findViewById<View>(R.id.ivClose)
        ivClose.clickDelay {
            dismiss()
        }
        val tvChongZhi = customView.findViewById<View>(R.id.tvChongZhi)
        tvChongZhi.clickDelay {
            // Clears flags in the shared list itself, so the caller's data is reset too, and the
            // commit label drops its count.
            mBrandList.forEach {
                it.list.forEach {
                    it.isCheck = false
                }
            }
            // Rebinding the outer list rebuilds each group's child adapter, which is how the
            // cleared marks disappear.
            recyclerViewPinPai.adapter?.notifyDataSetChanged()
            tvCommit.text = "完成"
        }
        tvCommit = customView.findViewById<TextView>(R.id.tvCommit)
        tvCommit.clickDelay {
            // Dismisses first, then notifies the listener, which must read the selection from
            // mBrandList.
            dismiss()
            onClickLister?.onClick()
        }
        // The first label reflects flags already set in the list passed in, e.g. two checked
        // brands show the count 2 in parentheses.
        getSelectNumber()
    }

    /**
     * Counts checked brands across all groups. Zero gives the bare label, and for example 3 gives
     * the label followed by "(3)".
     */
    private fun getSelectNumber() {
        var checkCount = 0
        mBrandList.forEach {
            it.list.forEach {
                if (it.isCheck) {
                    checkCount++
                }
            }
        }
        if (checkCount == 0) {
            tvCommit.text = "完成"
        } else {
            tvCommit.text = "完成($checkCount)"
        }
    }

    override fun onCreateView(): View {
        return customView
    }

    interface OnClickLister {
        fun onClick(
        )
    }


    inner class MyAdapter(data: ArrayList<BrandListM.DataBean>) :
        BaseQuickAdapter<BrandListM.DataBean, BaseViewHolder>(R.layout.item_pinpai, data) {
        override fun convert(holder: BaseViewHolder, item: BrandListM.DataBean) {
            val tvTag = holder.getView<TextView>(R.id.tvTag)
            val recyclerViewChild = holder.getView<RecyclerView>(R.id.recyclerViewChild)
            tvTag.text = item.nameInitial
            // Each bind makes a new grid and child adapter over the group's own list, so selection
            // survives only through the data flags.
            recyclerViewChild.layoutManager = GridLayoutManager(myContext, 3)
            val myChildAdapter = MyChildAdapter(item.list)
            myChildAdapter.animationEnable = false
            myChildAdapter.addChildClickViewIds(R.id.llAll)
            myChildAdapter.setOnItemChildClickListener { _, _, position ->
                if (isSingle) {
                    mBrandList.forEach {
                        it.list.forEach {
                            it.isCheck = false
                        }
                    }
                    item.list[position].isCheck = true
                } else {
                    item.list[position].isCheck = !item.list[position].isCheck
                }
                // Rebinds all groups on the outer adapter, so marks cleared in other groups also
                // refresh, then recounts for the label.
                notifyDataSetChanged()
                getSelectNumber()
            }
            recyclerViewChild.adapter = myChildAdapter
        }

    }

    inner class MyChildAdapter(data: ArrayList<BrandListM.DataBean.ListBean>) :
        BaseQuickAdapter<BrandListM.DataBean.ListBean, BaseViewHolder>(R.layout.item_pinpai_child, data) {
        override fun convert(holder: BaseViewHolder, item: BrandListM.DataBean.ListBean) {
            val ivImg = holder.getView<RoundedImageView>(R.id.ivImg)
            CommonTools.showGlideRoundedImage(myContext, item.picture, ivImg)
            // The ivBg overlay is visible only for checked brands and serves as the selection
            // mark.
            holder.setText(R.id.tvTitle, item.name)
                .setVisible(R.id.ivBg, item.isCheck)

        }

    }
}
