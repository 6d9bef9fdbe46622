package com.lanlevan.auctionapp.bean

/**
 * A response whose data is one plain value (an SMS code, a rate), or a top-up's Alipay order string.
 */
class BaseHaveStringM {
    var code: String? = null
    var msg: String? = null
    var data: String? = null
    /**
     * Stays "" when the field is absent.
     */
    var orderString: String = ""
}
