package com.lanlevan.auctionapp.bean

/**
 * A page of the user's messages: system notices (type3 says which task a notice links to),
 * comments on and likes of the user's topics and posts (type2 1 is a topic, 2 a post). duiXiang is
 * the lot or the content a message is about.
 */
class XiaoXiListM {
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
            // 0 when absent, which is neither a topic nor a post.
            var type2: Int = 0
            var type3: Int = 0
            var goodsId: String? = null
            var title: String? = null
            var intro: String? = null
            var content: String? = null
            var isRead: String? = null
            var createTime: String? = null
            var nickName: String? = null
            var avatar: String? = null
            var dynamicOrTopicId: String? = null
            // Null when a message carries no subject.
            var duiXiang: DuiXiangBean? = null
        }

        class DuiXiangBean {
            var name: String? = null
            var subhead: String? = null
            var picture: String? = null
            var content: String? = null
        }
    }
}
