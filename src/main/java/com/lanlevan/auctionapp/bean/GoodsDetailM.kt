/*
 * Holds a goods detail response: msg and code, plus a nested DataBean of listing, bidding, winner,
 * payment and shipping fields. All fields are mutable and start as null or zero. Prices are split
 * by type: currentPrice, startingPrice, earnestMoney, markUp and reservePrice are Float, while
 * winAuctionPrice, userNewestBid and brokerage are String and need converting before any
 * arithmetic.
 */
package com.lanlevan.auctionapp.bean

class GoodsDetailM {
    var msg: String? = null
    var data: DataBean? = null
    /**
     * An unset code reads as 0, the same as a real 0.
     */
    var code = 0

    class DataBean {
        var bidDeadline: String? = null //竞价截止时间
        var retainageDeadline: String? = null //尾款截至时间
        var deliverDeadline: String? = null //发货日期
        var deliverTime: String? = null //发货日期
        var receiveDeadline: String? = null //收货时间
        var consigneeAddress: String? = null //收货地址
        var consigneeTel: String? = null //收货人手机号
        var consigneeName: String? = null //收货人
        var orderNumber: String? = null //订单号
        var brokerage: String? = null //佣金

        var picture: String? = null
        var name: String? = null
        var subhead: String? = null
        var brand: String? = null
        var wineAge: String? = null
        var barrelShape: String? = null
        var weight: String? = null
        var condition: String? = null
        var origin: String? = null
        var wineType: String? = null
        var alcoholicStrength: String? = null
        var browseNum: String? = null
        var netContent: String? = null
        var textDetails: String? = null
        var pictureDetails: String? = null
        /**
         * An unset price here reads as 0f, not null, so a zero price and a missing one look the
         * same.
         */
        var currentPrice = 0f
        var startingPrice = 0f
        var earnestMoney = 0f
        var markUp = 0f //加价幅度
        var endTime: String? = null
        var showTime: String? = null
        /**
         * status, type and sessionId are bare Int codes that default to 0.
         */
        var status = 0
        var type = 0
        var sessionId = 0

        var userNewestBid: String? = null

        var fuWuFei: String? = null
        var payEarnestMoney = 0
        var nickName: String? = null
        var avatar: String? = null
        var userId: String? = null
        /**
         * isFocus is an Int flag rather than a Boolean, and it defaults to 0.
         */
        var isFocus = 0
        var winAuctionPrice: String? = null
        var winAuctionUserId: String? = null
        var winUserNickName: String? = null
        var winUserCryptonym: String? = null
        var winUserAvatar: String? = null
        var startTime: String? = null
        var expressNumber: String? = null //快递单号
        var expressCompany: String? = null //物流公司
        var afterSaleType: String? = null //售后类型
        var reservePrice = 0f //保留价
        var id = 0 //拍品ID
        var bidNum = 0
        var cancelReason: String? = null //撤回拍品原因
        var retainagePayTime: String? = null //支付尾款时间
    }
}
