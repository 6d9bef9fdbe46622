package com.lanlevan.auctionapp.bean

/**
 * Brands grouped by their initial letter; isCheck is the filter's selection, not sent by the
 * server.
 */
class BrandListM {
    var code: String? = null
    var msg: String? = null

    var data: ArrayList<DataBean> = ArrayList()

    class DataBean {
        var nameInitial: String? = null
        var list: ArrayList<ListBean> = ArrayList()

        class ListBean {
            // Starts false on each load, so the selection does not survive a reload.
            var isCheck: Boolean = false
            var picture: String? = null
            var name: String? = null
        }
    }
}
