/*
 * Holds search results as two lists, goods rows and topic rows, reusing the row types of
 * PaiMaiListM and HuaTiOrDongTaiListM.
 */
package com.lanlevan.auctionapp.bean

import java.util.ArrayList

class SearchResultM {
    var code: String? = null
    var msg: String? = null
    var data: DataBean? = null

    class DataBean {
        /**
         * Both lists start empty and have non-null types.
         */
        var goodsList: ArrayList<PaiMaiListM.DataBean.RowBean> = ArrayList()
        var topicList: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean> = ArrayList()
    }
}
