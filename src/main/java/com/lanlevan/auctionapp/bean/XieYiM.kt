package com.lanlevan.auctionapp.bean

/**
 * An agreement: its name and its HTML content.
 */
class XieYiM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var name: String? = null
        /**
         * HTML, to be shown in a web view.
         */
        var content: String? = null
    }
}
