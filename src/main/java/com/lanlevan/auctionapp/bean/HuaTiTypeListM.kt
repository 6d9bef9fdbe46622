package com.lanlevan.auctionapp.bean

/**
 * The topic categories; isCheck is the picker's selection, not sent by the server.
 */
class HuaTiTypeListM {
    var code: String? = null
    var msg: String? = null
    var data: ArrayList<DataBean> = ArrayList()

    class DataBean {
        var id: String? = null
        var name: String? = null
        // Starts false on each load.
        var isCheck: Boolean = false
    }
}
