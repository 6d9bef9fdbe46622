/*
 * Loads each banner image through the app's Glide helper.
 */
package com.lanlevan.auctionapp.activity

import android.content.Context
import android.widget.ImageView
import com.lanlevan.auctionapp.util.CommonTools
import com.youth.banner.loader.ImageLoader

/** 详情页轮播图加载器。 */
class BannerImageLoader : ImageLoader() {
    override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
        // A null context or view throws here, while a null path becomes the text "null".
        CommonTools.showGlideImage(context!!, path.toString(), imageView!!)
    }
}
