package com.lanlevan.auctionapp.bean

/**
 * What the Alipay SDK answers a payment with; resultStatus "9000" is a payment made.
 */
class PayResult(rawResult: Map<String?, String?>?) {
    /**
     * A null map or a missing key gives null, which is not "9000".
     */
    var resultStatus: String? = rawResult?.get("resultStatus")
}
