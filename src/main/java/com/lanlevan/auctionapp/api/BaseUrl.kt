/*
 * Holds the app's API root and the relative endpoint paths that Retrofit joins onto it. Each
 * endpoint is BASE_MIDDLE_URL_member (an empty string) followed by a path, so the values are plain
 * paths such as "api/bid". Because they are const val, they are compile-time constants, which is
 * what annotation arguments require.
 */
package com.lanlevan.auctionapp.api

object BaseUrl {

    /**
     * RetrofitHelper uses this as the base URL unless a system property overrides it. The trailing
     * slash lets relative paths without a leading slash resolve under the "pm/" segment, so
     * "api/bid" becomes ".../pm/api/bid".
     */
    const val BASE_START_URL = "https://203.0.113.10:8080/pm/"
    /**
     * This prefix is added to every endpoint here except uploadFile. Putting a segment in it would
     * move all of those paths at once.
     */
    private const val BASE_MIDDLE_URL_member = ""

    const val getProportionByType = BASE_MIDDLE_URL_member + "api/getProportionByType"//获取售后比例接口
    const val getAfterSaleDetail = BASE_MIDDLE_URL_member + "api/getAfterSaleDetail"//售后处理详情
    const val cancelAfterSale = BASE_MIDDLE_URL_member + "api/cancelAfterSale"//取消售后接口
    const val afterSale = BASE_MIDDLE_URL_member + "api/afterSale"//售后接口
    const val selectPmUserById = BASE_MIDDLE_URL_member + "api/selectPmUserById"//查询用户信息接口
    const val selectPmBankById = BASE_MIDDLE_URL_member + "api/selectPmBankById"//查询user银行信息
    const val verificationCodeLogin = BASE_MIDDLE_URL_member + "api/verificationCodeLogin"//验证码登录
    const val passwordLogin = BASE_MIDDLE_URL_member + "api/passwordLogin"//密码登录
    const val selectPmConsigneeList = BASE_MIDDLE_URL_member + "api/selectPmConsigneeList"//获取地址列表
    const val register = BASE_MIDDLE_URL_member + "api/register"//注册
    const val changePassword = BASE_MIDDLE_URL_member + "api/changePassword"//修改登录密码
    const val feedback = BASE_MIDDLE_URL_member + "api/feedback"//意见反馈
    /**
     * The constant's name differs from its path: it points to "api/param/apkVersion", one level
     * below the other api/ paths.
     */
    const val versionControl = BASE_MIDDLE_URL_member + "api/param/apkVersion"//版本控制
    const val insertPmConsignee = BASE_MIDDLE_URL_member + "api/insertPmConsignee"//添加收获地址
    const val updatePmConsignee = BASE_MIDDLE_URL_member + "api/updatePmConsignee"//修改 收获地址
    const val deletePmConsigneeById = BASE_MIDDLE_URL_member + "api/deletePmConsigneeById"//根据id删除收获地址
    const val defaultConsignee = BASE_MIDDLE_URL_member + "api/defaultConsignee"//设置默认收货地址
    const val selectPmProtocolById = BASE_MIDDLE_URL_member + "api/selectPmProtocolById"//竞拍协议
    const val auctionPayEarnestMoney = BASE_MIDDLE_URL_member + "api/auctionPayEarnestMoney"//竞拍缴纳保证金认证
    const val fastAuctionPay = BASE_MIDDLE_URL_member + "api/fastAuctionPay"//快速竞拍缴费
    const val changePaymentCode = BASE_MIDDLE_URL_member + "api/changePaymentCode"//修改支付密码
    /**
     * The name differs from the path: sendMessage maps to "api/sendVerificationCode".
     */
    const val sendMessage = BASE_MIDDLE_URL_member + "api/sendVerificationCode"//发生短信验证码
    const val listBidHistory = BASE_MIDDLE_URL_member + "api/listBidHistory"
    /**
     * startImg maps to "api/selectLyCarouselList", not to a path containing its own name.
     */
    const val startImg = BASE_MIDDLE_URL_member + "api/selectLyCarouselList"//获取启动页图片
    const val selectPmCarouselList = BASE_MIDDLE_URL_member + "api/selectPmCarouselList"//获取首页轮播图
    const val listGoods = BASE_MIDDLE_URL_member + "api/listGoods"//获取首页场次商品接口
    const val listGoodsWithFocus = BASE_MIDDLE_URL_member + "api/listGoodsWithFocus"//获取首页轮拍商品接口
    /**
     * This is a separate path from listGoodsWithFocus, differing only by the trailing 2.
     */
    const val listGoodsWithFocus2 = BASE_MIDDLE_URL_member + "api/listGoodsWithFocus2"//获取首页轮拍商品接口
    /**
     * The name is shorter than the path, which is "api/listFastAuctionWithFocus".
     */
    const val listFastAuction = BASE_MIDDLE_URL_member + "api/listFastAuctionWithFocus"//获取首页快拍商品接口
    const val listBrand = BASE_MIDDLE_URL_member + "api/listBrand"//品牌
    const val homeSearch = BASE_MIDDLE_URL_member + "api/homeSearch"//首页搜索
    const val bid = BASE_MIDDLE_URL_member + "api/bid"//出价
    const val autoBid = BASE_MIDDLE_URL_member + "api/autoBid"//自动出价
    const val receive = BASE_MIDDLE_URL_member + "api/receive"//领取商品
    const val listSessionGoods = BASE_MIDDLE_URL_member + "api/listSessionGoods"//根据场次id获取商品
    const val getOrderDetail = BASE_MIDDLE_URL_member + "api/getOrderDetail"//订单详情
    const val payOrder = BASE_MIDDLE_URL_member + "api/payOrder"//订单付款
    const val getGoodsDetail = BASE_MIDDLE_URL_member + "api/getGoodsDetail"//商品详情接口
    const val payFuWuFei = BASE_MIDDLE_URL_member + "api/payFuWuFei"//缴纳服务费
    const val listUserMessage = BASE_MIDDLE_URL_member + "api/listUserMessage"//消息列表
    const val countUserUnRead = BASE_MIDDLE_URL_member + "api/countUserUnRead"//我的消息统计
    const val readMessage = BASE_MIDDLE_URL_member + "api/readMessage"//读取消息
    const val listMyAuction = BASE_MIDDLE_URL_member + "api/listMyAuction"//我的拍卖列表
    const val listUsertoAuction = BASE_MIDDLE_URL_member + "api/listUsertoAuction"//我的待竞拍列表
    const val listUserTopicOrDynamic = BASE_MIDDLE_URL_member + "api/listUserTopicOrDynamic"//用户的话题或者动态
    const val deleteUserTopicOrDynamic = BASE_MIDDLE_URL_member + "api/deleteUserTopicOrDynamic"//删除用户的话题或者动态
    const val listUserFocus = BASE_MIDDLE_URL_member + "api/listUserFocus"//我的关注专场
    const val listKeFu = BASE_MIDDLE_URL_member + "api/listKeFu"//客服
    const val listUserMoneyHistory = BASE_MIDDLE_URL_member + "api/listUserMoneyHistory"//保证金
    const val listTopic = BASE_MIDDLE_URL_member + "api/listTopic"//话题广场-所有话题
    const val searchTopic = BASE_MIDDLE_URL_member + "api/searchTopic"//话题广场-话题搜索
    const val listTopicClassify = BASE_MIDDLE_URL_member + "api/listTopicClassify"//话题分类
    const val getTopicDeatil = BASE_MIDDLE_URL_member + "api/getTopicDeatil"//话题详情
    const val getDynamicDetail = BASE_MIDDLE_URL_member + "api/getDynamicDetail"//动态详情
    const val listDynamic = BASE_MIDDLE_URL_member + "api/listDynamic"//动态
    /**
     * The constant is plural, but its path "api/issueDynamic" is singular.
     */
    const val issueDynamics = BASE_MIDDLE_URL_member + "api/issueDynamic"//发布动态接口
    const val issueTopic = BASE_MIDDLE_URL_member + "api/issueTopic"//发布话题接口
    const val addBrowseNum = BASE_MIDDLE_URL_member + "api/addBrowseNum"//浏览量增加
    const val listComment = BASE_MIDDLE_URL_member + "api/listComment"//评论列表
    /**
     * One path, "api/like", serves this constant, whose name covers both adding and cancelling.
     */
    const val addOrCancelLike = BASE_MIDDLE_URL_member + "api/like"//评论点赞
    const val comment = BASE_MIDDLE_URL_member + "api/comment"//评论
    /**
     * addFocus maps to "api/focus".
     */
    const val addFocus = BASE_MIDDLE_URL_member + "api/focus"//关注商品

    const val toAuction = BASE_MIDDLE_URL_member + "api/toAuction"//加价拍
    /**
     * cancelSongPai maps to the generic path "api/cancel".
     */
    const val cancelSongPai = BASE_MIDDLE_URL_member + "api/cancel"//取消送拍

    /**
     * This is the only path without the prefix or the api/ segment, so it resolves to
     * "common/upload" directly under the base URL.
     */
    const val uploadFile = "common/upload"   //上传文件
    const val withdraw = BASE_MIDDLE_URL_member + "api/withdraw"   //用户提现
    const val topUp = BASE_MIDDLE_URL_member + "api/topUp"   //用户充值
    const val updatePmUser = BASE_MIDDLE_URL_member + "api/updatePmUser"   //修改用户信息
    const val giveUpPay = BASE_MIDDLE_URL_member + "api/giveUpPay"  //弃拍
    const val deleteUser = BASE_MIDDLE_URL_member + "api/deleteUser"   //注销
    const val deliverToPlatform =  BASE_MIDDLE_URL_member + "api/deliverToPlatform"//1.1轮拍送拍接口
    /**
     * The two paths differ: "api/deliverToPlatform" and "api/deliverToBuyer".
     */
    const val deliverToBuyer =  BASE_MIDDLE_URL_member + "api/deliverToBuyer"//1.1轮拍送拍接口
    const val againAuction =  BASE_MIDDLE_URL_member + "api/againAuction"//轮拍加价拍
    /**
     * The fast-auction counterpart of againAuction uses its own path, "api/fastAgainAuction".
     */
    const val fastAgainAuction =  BASE_MIDDLE_URL_member + "api/fastAgainAuction"//快拍加价拍
}
