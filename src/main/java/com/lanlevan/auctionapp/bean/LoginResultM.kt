package com.lanlevan.auctionapp.bean

/**
 * The user record returned at login and by selectPmUserById; it is kept as JSON in
 * Constans.userInfo.
 */
class LoginResultM {
    var code: String? = null
    var msg: String? = null
    val data: DataBean? = null

    class DataBean {
        var id: String? = null
        var phoneNumber: String? = null
        var password: String? = null
        /**
         * "" when no payment code is set.
         */
        var paymentCode: String = ""
        /**
         * "0" when the field is absent, so converting it with BigDecimal gives 0.
         */
        var balance: String = "0"
        var avatar: String? = null
        var nickName: String? = null
        var signature: String? = null
        var focusNum: String? = null
        var issueNum: String? = null
    }
}
