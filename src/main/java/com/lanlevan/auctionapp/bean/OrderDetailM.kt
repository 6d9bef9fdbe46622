/*
 * Holds an order detail response: msg and code, plus a nested DataBean of order, goods, winner and
 * shipping fields. Several fields share names with GoodsDetailM.DataBean but have different types.
 * Here winAuctionPrice and brokerage are Float, while id, type, payEarnestMoney and bidNum are
 * String, so values cannot be copied between the two classes without conversion.
 */
package com.lanlevan.auctionapp.bean

class OrderDetailM {
    var msg: String? = null
    /**
     * Declared val, so Kotlin code cannot assign data after construction.
     */
    val data: DataBean? = null
    var code = 0

    class DataBean {
        /**
         * Amount fields in this class are Float and default to 0f, so a missing amount reads as
         * zero.
         */
        var brokerage: Float = 0f
        var orderNumber: String? = null
        var consigneeAddress: String? = null
        var winAuctionPrice: Float = 0f
        var deliverDeadline: String? = null
        var createTime: String? = null
        var earnestMoney = 0f
        var nickName: String? = null
        var winUserNickName: String? = null
        var brand: String? = null
        var consigneeName: String? = null
        var markUp: Float = 0f
        var winUserAvatar: String? = null
        /**
         * winUserBrokerage is a separate amount from brokerage, and both default to 0f.
         */
        var winUserBrokerage: Float = 0f
        var id: String? = null
        var receiveDeadline: String? = null
        var status: Int = 0
        var winAuctionUserId: String? = null
        var endTime: String? = null
        var wineAge: String? = null
        var afterSaleType: String? = null
        var picture: String? = null
        var textDetails: String? = null
        var barrelShape: String? = null
        var name: String? = null
        var wineType: String? = null
        var avatar: String? = null
        var startingPrice:  Float = 0f
        var bidDeadline: String? = null
        var pictureDetails: String? = null
        var subhead: String? = null
        var alcoholicStrength: String? = null
        var weight: String? = null
        var condition: String? = null
        var origin: String? = null
        var startTime: String? = null
        var netContent: String? = null
        var currentPrice : Float = 0f
        var cancelReason: String? = null
        /**
         * type is a String here, not the Int used in GoodsDetailM.DataBean.
         */
        var type: String? = null
        var reservePrice : Float = 0f
        var afterSaleStatus: String? = null
        var showTime: String? = null
        var payEarnestMoney: String?=null
        var retainageDeadline:String?=null
        var userId:String?=null
        var userNewestBid:String?=null

        var expressCompany:String?=null
        var expressNumber:String?=null
        var consigneeTel:String?=null
        var retainagePayTime:String?=null
        var deliverTime:String?=null
        /**
         * bidNum is a String here, unlike the Int counter in GoodsDetailM.DataBean.
         */
        var bidNum:String?=null

        class ParamsBean
    }
}
