/*
 * Opens ImageActivity with goodsDetailM's picture field and the tapped item's layoutPosition, so
 * the preview starts at the picture that was tapped.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** 打开图片预览。 */
class ImageClickListener(private val activity: GoodsDetailActivity, private val holder: BaseViewHolder) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, ImageActivity::class.java).putExtra("image", activity.goodsDetailM?.picture).putExtra("position", holder.layoutPosition))
    }
}
