package com.lanlevan.auctionapp.bean

/**
 * Brands grouped by their initial letter; isCheck is the filter's selection, not sent by the
 * server. Callers use both the property and the accessor forms of data, so both are offered.
 */
class BrandListM {
    var code: String? = null
    var msg: String? = null

    @get:JvmName("dataValue")
    @set:JvmName("dataAssign")
    var data: ArrayList<DataBean> = ArrayList()

    fun getData(): ArrayList<DataBean> = data

    class DataBean {
        var nameInitial: String? = null
        var list: ArrayList<ListBean> = ArrayList()

        class ListBean {
            var isCheck: Boolean = false
            var picture: String? = null
            var name: String? = null
        }
    }
}
