/*
 * Gson target for a comment page. Each RowBean nests its replies as RowBeans in secondLeve, which
 * starts empty, so a comment without replies has an empty list.
 */
package com.lanlevan.auctionapp.bean

/**
 * A page of top-level comments; each carries its replies in secondLeve.
 */
class PingLunListM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        var rows: ArrayList<RowBean> = ArrayList()

        class RowBean {
            var id: String? = null
            var avatar: String? = null
            var nickName: String? = null
            var createTime: String? = null
            var content: String? = null
            var likeNum: Int = 0
            var isLike: Int = 0
            var secondLeve: ArrayList<RowBean> = ArrayList()
        }
    }
}
