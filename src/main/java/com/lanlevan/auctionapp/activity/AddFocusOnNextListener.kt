/*
 * When a follow request succeeds, flips the selected state of the detail screen's ivGuanZhu view,
 * so its look toggles whatever state it had before.
 */
package com.lanlevan.auctionapp.activity

import android.widget.ImageView
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.util.CommonTools

/** 关注接口成功，切换关注按钮状态。 */
class AddFocusOnNextListener(private val activity: GoodsDetailActivity) : CommonTools.OnParsingReturnListener {
    override fun onParsingSuccess() {
        activity.findViewById<ImageView>(R.id.ivGuanZhu).isSelected = !activity.findViewById<ImageView>(R.id.ivGuanZhu).isSelected
    }
}
