package com.lanlevan.auctionapp.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umeng.socialize.weixin.view.WXCallbackActivity
import com.lanlevan.auctionapp.event.WXPaySuccessEvent
import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : WXCallbackActivity() {
    override fun onResp(resp: BaseResp?) {
        super.onResp(resp)
        val authResp : SendAuth.Resp?
        when (resp) {
            is SendAuth.Resp -> authResp = resp
            else -> authResp = null
        }
        authResp?.run {
            if (errCode == 0) {//支付成功
                EventBus.getDefault().post(WXPaySuccessEvent())
            }
        }
    }
}
