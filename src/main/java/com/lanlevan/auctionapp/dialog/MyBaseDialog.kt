/*
 * Generic 80%-wide message dialog configured by chained setters that each return the same dialog.
 * The setters write straight into the inflated customView, so they can run before show.
 * setUiBeforShow then attaches handlers: tvLeft only dismisses, while tvMiddle and tvRight both
 * dismiss and call the same OnDialogClickListener.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.flyco.dialog.widget.base.BaseDialog
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.view.clickDelay

class MyBaseDialog(context: Context) :
    BaseDialog<MyBaseDialog>(context) {

    private val customView: View =
        LayoutInflater.from(context).inflate(R.layout.dialog_mybase, null)

    override fun onCreateView(): View {
        widthScale(0.8f)
        return customView
    }

    interface OnDialogClickListener {
        fun onClick()
    }

    /**
     * Stays null unless set. tvMiddle and tvRight then only dismiss.
     */
    private var onDialogClickListener: OnDialogClickListener? = null

    fun setOnDialogClickListener(onDialogClickListener: OnDialogClickListener): MyBaseDialog {
        this.onDialogClickListener = onDialogClickListener
        return this
    }

    /**
     * There is no setter for tvLeft text, so it keeps whatever the layout gives it.
     */
    fun setMessageText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvMessage).text = text
        return this
    }
    fun setTitleText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvTitle).text = text
        return this
    }
    fun setRightText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvRight).text = text
        return this
    }
    fun setMiddleText(text: String): MyBaseDialog {
        customView.findViewById<TextView>(R.id.tvMiddle).text = text
        return this
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden tvMiddle takes no space in the layout.
     */
    fun setMeddleVisibility(isShow:Boolean):MyBaseDialog{
        if(isShow){
            customView.findViewById<TextView>(R.id.tvMiddle).visibility = View.VISIBLE
        }else{
            customView.findViewById<TextView>(R.id.tvMiddle).visibility = View.GONE
        }
        return this
    }

    /**
     * Shows or hides the llLeftAndRight container as a whole instead of its children one by one.
     */
    fun setLeftAndRightVisibility(isShow:Boolean):MyBaseDialog{
        if(isShow){
            customView.findViewById<LinearLayout>(R.id.llLeftAndRight).visibility = View.VISIBLE
        }else{
            customView.findViewById<LinearLayout>(R.id.llLeftAndRight).visibility = View.GONE
        }
        return this
    }

    override fun setUiBeforShow() {
        customView.findViewById<TextView>(R.id.tvLeft).clickDelay {
            dismiss()
        }
        // The listener takes no argument, so it cannot tell whether tvMiddle or tvRight was
        // tapped.
        customView.findViewById<TextView>(R.id.tvMiddle).clickDelay {
            dismiss()
            onDialogClickListener?.onClick()
        }
        customView.findViewById<TextView>(R.id.tvRight).clickDelay {
            dismiss()
            onDialogClickListener?.onClick()
        }
    }
}
