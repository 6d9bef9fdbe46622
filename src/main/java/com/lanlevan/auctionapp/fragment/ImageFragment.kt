/*
 * Shows a single picture, loaded by URL into a PhotoView. Call bindData right after construction
 * to store the URL, and initData then reads it back and loads it.
 */
package com.lanlevan.auctionapp.fragment

import android.os.Bundle
import com.luck.picture.lib.photoview.PhotoView
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.util.CommonTools

class ImageFragment : BaseFragment() {

    /** Kept in the arguments, so a page the system recreates shows the same picture. */
    var imageUrl: String
        get() = arguments?.getString("imageUrl").orEmpty()
        set(value) {
            // Replaces the whole arguments bundle, so any other keys are dropped. Because it goes
            // through setArguments, it must be called before the fragment's state is saved.
            arguments = Bundle().apply { putString("imageUrl", value) }
        }

    fun bindData(imageUrl: String): ImageFragment {
        this.imageUrl = imageUrl
        return this
    }

    override fun initData() {
        CommonTools.showGlideImage(
            requireContext(),
            imageUrl,
            requireView().findViewById<PhotoView>(R.id.ivPic)
        )
    }

    override fun initView(): Int {
        return R.layout.fragment_image
    }

}
