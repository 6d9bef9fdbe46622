package com.lanlevan.auctionapp.util

import androidx.fragment.app.Fragment
import com.luck.picture.lib.interfaces.OnCallbackListener
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener

/**
 * When a permission the picture picker needs is refused, the user is told where to grant it.
 */
class MeOnPermissionDeniedListener : OnPermissionDeniedListener {

    override fun onDenied(fragment: Fragment, permissionArray: Array<String>, requestCode: Int, call: OnCallbackListener<Boolean>) {
        CommonTools.toastShort("缺少相机或存储权限，请在系统设置中开启")
        // The picker is answered with false, since the permission stays refused after the user is
        // told where to grant it.
        call.onCall(false)
    }
}
