/*
 * Shows one of three info screens picked by the "type" extra. Types 1 and 2 reveal the process
 * image under their own titles, and any other value, including the default 3 when the extra is
 * absent, shows the contact screen with its logo. A separate helper opens a WeChat customer
 * service chat through the WeChat open SDK.
 */
package com.lanlevan.auctionapp.activity

import android.os.Bundle
import android.view.View
import com.makeramen.roundedimageview.RoundedImageView
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_lian_xi.*

class LianXiActivity : BaseActivity()  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lian_xi)
        iv_back_title.clickDelay {
            finish()
        }
        // Both images start hidden so each branch below turns on only the one it needs.
        ivLogo.visibility = View.GONE
        ivLiuCheng.visibility = View.GONE
        val type = intent.getIntExtra("type", 3)
        when(type){
            1->{
                tv_title_title.text = "寄拍流程"
                // Type 1 keeps whatever image the layout gives ivLiuCheng; only type 2 swaps the
                // drawable.
                findViewById<RoundedImageView>(R.id.ivLiuCheng).visibility = View.VISIBLE
            }
            2->{
                tv_title_title.text = "快拍流程"
                findViewById<RoundedImageView>(R.id.ivLiuCheng).visibility = View.VISIBLE
                ivLiuCheng.setImageResource(R.drawable.kuaipailiucheng)
            }
            else->{
                tv_title_title.text = "联系我们"
                ivLogo.visibility = View.VISIBLE
            }
        }
    }


    // Opens a customer service session for the configured corp ID and URL, but only when the
    // installed WeChat reports API support at or above the SDK's threshold.
    private fun listKeFu() {
        val appId = "YOUR_WECHAT_APP_ID"
        val corpId = "YOUR_WECOM_CORP_ID"
        val url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"

        // 注册APPid
        val api = WXAPIFactory.createWXAPI(this, appId)
        // 判断当前微信版本是否支持微信客服SDK
        if (api.wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            // 创建Req对象
            val req = WXOpenCustomerServiceChat.Req()
            // 配置要打开的客服的CorpId
            req.corpId = corpId
            // 配置要打开的客服的url
            req.url = url
            // 进入客服会话
            api.sendReq(req)
        } else {
            // A support level of 0 is treated as WeChat not installed and shown a toast; a nonzero
            // level below the threshold gets no feedback.
            if(api.wxAppSupportAPI == 0){
                CommonTools.toastShort("您还没有安装微信，请安装后重试")
            }
        }
    }


}
