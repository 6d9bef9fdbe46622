/*
 * After a bid's answer parses as success, shows the short toast 出价成功.
 */
package com.lanlevan.auctionapp.activity

import com.lanlevan.auctionapp.util.CommonTools

/** 出价成功回调。 */
class BidOnNextListener : CommonTools.OnParsingReturnListener {
    override fun onParsingSuccess() {
        CommonTools.toastShort("出价成功")
    }
}
