/*
 * Handles the answer to a browse-count request by passing its body to
 * CommonTools.parsingReturnData. Success needs no further action, and errors are only printed.
 */
package com.lanlevan.auctionapp.activity

import com.lanlevan.auctionapp.util.CommonTools
import okhttp3.ResponseBody
import rx.Observer

/** 增加浏览量回调。 */
class AddBrowseNumObserver : Observer<ResponseBody> {

    override fun onCompleted() {

    }


    override fun onError(e: Throwable) {
        e.printStackTrace()

    }

    override fun onNext(data: ResponseBody) {
        CommonTools.parsingReturnData(data.string(), object : CommonTools.OnParsingReturnListener {
            override fun onParsingSuccess() {

            }
        })
    }

}
