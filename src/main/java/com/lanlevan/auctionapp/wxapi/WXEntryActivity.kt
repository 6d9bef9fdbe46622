package com.lanlevan.auctionapp.wxapi

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity() {
    override fun onResp(resp: BaseResp?) {
        super.onResp(resp)
        val authResp : SendAuth.Resp?
        when (resp) {
            is SendAuth.Resp -> authResp = resp
            else -> authResp = null
        }
    }
}
