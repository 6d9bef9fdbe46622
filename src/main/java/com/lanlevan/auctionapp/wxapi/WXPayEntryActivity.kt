/*
 * Handles Weixin payment responses and posts a success event on the default EventBus when a
 * payment result has error code zero.
 */
package com.lanlevan.auctionapp.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.umeng.socialize.weixin.view.WXCallbackActivity
import com.lanlevan.auctionapp.event.WXPaySuccessEvent
import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : WXCallbackActivity() {
    override fun onResp(resp: BaseResp?) {
        super.onResp(resp)
        val payResp : PayResp?
        when (resp) {
            is PayResp -> payResp = resp
            else -> payResp = null
        }
        // A response that is null or is not a payment result leaves payResp null, so nothing is
        // posted.
        payResp?.run {
            if (errCode == 0) {//支付成功
                EventBus.getDefault().post(WXPaySuccessEvent())
            }
        }
    }
}
