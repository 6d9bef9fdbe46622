/*
 * Shares a web page link to a Weixin chat. It creates an API handle for the given app id and stops
 * with a toast if Weixin is not installed. Otherwise it wraps the URL, title, description and
 * launcher-icon thumbnail in a media message and sends it as a request.
 */
package com.lanlevan.auctionapp.wxapi

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lanlevan.auctionapp.R

object WxShareUtils {
    /**
     * 分享网页
     */
    fun shareWeb(context: Context?, appId: String?, webUrl: String?, title: String?, content: String?) {
        // 创建微信对象
        val iwxApi: IWXAPI = WXAPIFactory.createWXAPI(context, appId)
        if (!iwxApi.isWXAppInstalled) {
            Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_SHORT).show()
            return
        }

        // 初始化一个WXWebPageObject对象
        val webPage = WXWebpageObject()
        webPage.webpageUrl = webUrl

        // 用WXWebPageObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage(webPage)
        msg.title = title
        msg.description = content
        val thumb =
            BitmapFactory.decodeResource(context?.resources, R.mipmap.ic_launcher)
        msg.setThumbImage(thumb)

        val req = SendMessageToWX.Req()
        // The transaction string tags the request so that Weixin's response can be matched to it.
        req.transaction = "webpage"
        req.message = msg
        // The session scene sends the share to a chat conversation.
        req.scene = SendMessageToWX.Req.WXSceneSession
        iwxApi.sendReq(req)
    }
}
