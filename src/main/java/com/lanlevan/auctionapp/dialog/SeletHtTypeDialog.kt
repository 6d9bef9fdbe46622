/*
 * Bottom sheet that lists topic types from the list passed in, shows a tick for each entry whose
 * isCheck is set, and reports a tapped row's position to a listener before closing. The dialog
 * never changes any flag, so the caller must update isCheck itself if the tick should move. The
 * listener field is internal, so code in the same module can also set it directly without
 * setOnClick.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.flyco.dialog.widget.base.BottomBaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.HuaTiTypeListM
import com.lanlevan.auctionapp.view.MaxHeightRecyclerView
import com.lanlevan.auctionapp.view.clickDelay

class SeletHtTypeDialog(context: Context,var mDataList:ArrayList<HuaTiTypeListM.DataBean>) : BottomBaseDialog<SeletHtTypeDialog>(context) {
    internal var onClickLister: OnClickLister? = null


    private val customView =
        LayoutInflater.from(context).inflate(R.layout.dialog_select_huati_type, null)

    fun setOnClick(onClickLister: OnClickLister): SeletHtTypeDialog {
        this.onClickLister = onClickLister
        return this
    }

    override fun setUiBeforShow() {
        val recyclerViewType = customView.findViewById<MaxHeightRecyclerView>(R.id.recyclerViewType)
        val adapterType = MyAdapter(mDataList)
        recyclerViewType.adapter = adapterType

    }

    override fun onCreateView(): View {
        return customView
    }

    interface OnClickLister {
        fun onClick(position:Int
        )
    }

    inner class MyAdapter(data:ArrayList<HuaTiTypeListM.DataBean>) :
        BaseQuickAdapter<HuaTiTypeListM.DataBean, BaseViewHolder>(R.layout.item_huati_type, data) {
        override fun convert(holder: BaseViewHolder, item: HuaTiTypeListM.DataBean) {
            // The tick only mirrors the isCheck flag already in the data.
            holder.setVisible(R.id.ivDuiGou,item.isCheck)
                .setText(R.id.tvTitle,item.name)
            // The handler is attached on every bind, and the position is read when the row is
            // tapped, not when it is bound, so it matches the row's current place in the list.
            holder.getView<View>(R.id.llAll).clickDelay {
                onClickLister?.onClick(holder.layoutPosition)
                // The dialog closes even when no listener is set.
                dismiss()
            }
        }

    }
}
