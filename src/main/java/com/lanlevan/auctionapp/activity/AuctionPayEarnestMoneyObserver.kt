/*
 * Handles the reply to an earnest-money payment on the goods detail screen, closing the activity's
 * progress dialog on completion or on error.
 */
package com.lanlevan.auctionapp.activity

import com.lanlevan.auctionapp.util.CommonTools
import okhttp3.ResponseBody
import rx.Observer

/** 缴纳保证金完成回调。 */
class AuctionPayEarnestMoneyObserver(private val activity: GoodsDetailActivity) : Observer<ResponseBody> {

    override fun onCompleted() {
        activity.cancelProgressDialog()
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        activity.cancelProgressDialog()

    }

    override fun onNext(data: ResponseBody) {
        // Reads the whole body as a string and shows the confirmation toast only when the parser
        // reports success.
        CommonTools.parsingReturnData(data.string(), object : CommonTools.OnParsingReturnListener {
            override fun onParsingSuccess() {
                CommonTools.toastShort("保证金缴纳成功")
            }
        })
    }

}
