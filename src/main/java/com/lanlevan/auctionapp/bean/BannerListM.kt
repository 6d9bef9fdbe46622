package com.lanlevan.auctionapp.bean

/**
 * The pictures of a page's banner.
 */
class BannerListM {
    var code: String? = null
    var msg: String? = null
    /**
     * A reply without data leaves this empty list.
     */
    var data: ArrayList<DataBean> = ArrayList()

    class DataBean {
        var picture: String? = null
    }
}
