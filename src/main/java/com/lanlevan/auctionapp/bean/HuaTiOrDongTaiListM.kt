package com.lanlevan.auctionapp.bean

/**
 * A page of topics (话题) or posts (动态); one row type serves both. isLike 0 is not liked by the
 * user asking; isFocus 1 is a followed topic. Callers use both the property and the accessor
 * forms of isLike and likeNum, so both are offered.
 */
class HuaTiOrDongTaiListM {
    var code: String? = null
    var msg: String? = null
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
            var commentNum: Int = 0
            var isFocus: Int = 0

            @get:JvmName("likeNumValue")
            @set:JvmName("likeNumAssign")
            var likeNum: Int = 0

            @get:JvmName("isLikeValue")
            @set:JvmName("isLikeAssign")
            var isLike: Int = 0

            fun getLikeNum(): Int = likeNum

            fun setLikeNum(value: Int) {
                likeNum = value
            }

            fun isLike(): Int = isLike

            fun setLike(value: Int) {
                isLike = value
            }
        }
    }
}
