/*
 * Adds a full-width text banner at the top of the picker fragment's view while a permission is
 * requested, and removes it on dismiss, finding it again by a fixed view tag. Both methods do
 * nothing when the fragment's view is not a ViewGroup.
 */
package com.lanlevan.auctionapp.util

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener

/**
 * While the picture picker asks for a permission, a banner on top of it says why it is needed.
 */
class MeOnPermissionDescriptionListener : OnPermissionDescriptionListener {

    override fun onPermissionDescription(fragment: Fragment, permissionArray: Array<String>) {
        val root = fragment.view as? ViewGroup ?: return
        val banner = TextView(fragment.requireContext()).apply {
            tag = TAG
            text = "需要相机和存储权限，用于拍照或选择图片上传"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#DDA76B"))
            setPadding(32, 24, 32, 24)
        }
        // Top gravity puts the banner at the top edge when the root honours FrameLayout
        // parameters.
        root.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    override fun onDismiss(fragment: Fragment) {
        val root = fragment.view as? ViewGroup ?: return
        root.findViewWithTag<TextView>(TAG)?.let { root.removeView(it) }
    }

    private companion object {
        const val TAG = "permission_description"
    }
}
