package com.lanlevan.auctionapp.bean

/**
 * A page of topics (话题) or posts (动态); one row type serves both. isLike 0 is not liked by the
 * user asking; isFocus 1 is a followed topic.
 */
class HuaTiOrDongTaiListM {
    var code: String? = null
    var msg: String? = null
    /**
     * Gson fills this val by reflection.
     */
    val data: DataBean? = null

    class DataBean {
        var rows: ArrayList<RowBean> = ArrayList()

        class RowBean {
            var id: String? = null
            var title: String? = null
            var content: String? = null
            var picture: String? = null
            var avatar: String? = null
            var nickName: String? = null
            var createTime: String? = null
            // The counts read 0 when absent.
            var commentNum: Int = 0
            var isFocus: Int = 0

            var likeNum: Int = 0
            var isLike: Int = 0
        }
    }
}
