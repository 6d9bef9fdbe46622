/*
 * Gson fills these fields from the address list answer; data starts as an empty list, so an answer
 * without a data field leaves it empty.
 */
package com.lanlevan.auctionapp.bean

import java.io.Serializable

/**
 * The user's delivery addresses; status "1" is the default one.
 */
class AddressListM {
    var code: String? = null
    var msg: String? = null
    var data: ArrayList<DataBean> = ArrayList()

    /**
     * Serializable lets an address travel in an Intent or Bundle.
     */
    class DataBean : Serializable {
        var id: String? = null
        var status: String? = null
        var consigneeName: String? = null
        var consigneeTel: String? = null
        var district: String? = null
        var consigneeAddress: String? = null
    }
}
