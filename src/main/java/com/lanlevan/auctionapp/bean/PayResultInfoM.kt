/*
 * Holds a payment result: a string code, a message, an order number and a payload string.
 */
package com.lanlevan.auctionapp.bean

class PayResultInfoM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var order_sn: String = ""
        var data: String = ""
    }
}
