package com.lanlevan.auctionapp.bean

/**
 * One topic or post, with the user's like and follow state.
 */
class HuaTiOrDongTaiDetailM {
    var code: String? = null
    var msg: String? = null
    /**
     * Gson fills this val by reflection despite it being read-only.
     */
    val data: HuaTiOrDongTaiListM.DataBean.RowBean? = null
}
