/*
 * Declares the HTTP endpoints of the auction backend for Retrofit. Each method is one POST request
 * whose path is appended to the base URL of the Retrofit instance that builds this interface. All
 * methods except uploadFile are form-urlencoded and take their fields from a single map, so
 * callers choose the field names per call; uploadFile sends one multipart part. Every method
 * returns an RxJava 1 Observable of the raw ResponseBody, so no converter runs and callers read
 * and parse the body themselves. The activity and fragment bases hold an instance in
 * retrofitService, along with a CompositeSubscription that is unsubscribed when they are torn
 * down.
 */
package com.lanlevan.auctionapp.api

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import rx.Observable

@JvmSuppressWildcards // Retrofit rejects the Map<String, ?> that Kotlin writes for Map<String, Any>
interface RetrofitService {
    //版本控制
    @FormUrlEncoded
    @POST("api/param/apkVersion")
    fun versionControl(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //发送短信
    @FormUrlEncoded
    @POST("api/sendVerificationCode")
    fun sendMessage(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //手机验证码登录
    @FormUrlEncoded
    @POST("api/verificationCodeLogin")
    fun verificationCodeLogin(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //注册
    @FormUrlEncoded
    @POST("api/register")
    fun register(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //获取启动页
    @FormUrlEncoded
    @POST("api/selectLyCarouselList")
    fun startImg(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //快拍列表
    @FormUrlEncoded
    @POST("api/listFastAuctionWithFocus")
    fun listFastAuction(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //商品列表（含关注）
    @FormUrlEncoded
    @POST("api/listGoodsWithFocus2")
    fun listGoodsWithFocus2(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //商品列表（含关注）
    @FormUrlEncoded
    @POST("api/listGoodsWithFocus")
    fun listGoodsWithFocus(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //获取方案
    @FormUrlEncoded
    @POST("api/getProportionByType")
    fun getProportionByType(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //单条轮播图和公告信息获取
    @FormUrlEncoded
    @POST("api/selectPmCarouselList")
    fun selectPmCarouselList(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //文件上传头像
    @Multipart
    @POST("common/upload")
    fun uploadFile(@Part file: MultipartBody.Part): Observable<ResponseBody>

    //编辑信息
    @FormUrlEncoded
    @POST("api/updatePmUser")
    fun updatePmUser(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //我的关注
    @FormUrlEncoded
    @POST("api/listUserFocus")
    fun listUserFocus(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //根据id查询用户
    @FormUrlEncoded
    @POST("api/selectPmUserById")
    fun selectPmUserById(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //关注
    @FormUrlEncoded
    @POST("api/focus")
    fun addFocus(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //点赞或取消点赞
    @FormUrlEncoded
    @POST("api/like")
    fun addOrCancelLike(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //查评论
    @FormUrlEncoded
    @POST("api/listComment")
    fun listComment(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //发表评论
    @FormUrlEncoded
    @POST("api/comment")
    fun comment(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //密码登录
    @FormUrlEncoded
    @POST("api/passwordLogin")
    fun passwordLogin(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //客服联系方式的查询
    @FormUrlEncoded
    @POST("api/listKeFu")
    fun listKeFu(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //意见反馈
    @FormUrlEncoded
    @POST("api/feedback")
    fun feedback(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //话题列表
    @FormUrlEncoded
    @POST("api/listTopic")
    fun listTopic(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //话题详情
    @FormUrlEncoded
    @POST("api/getTopicDeatil")
    fun getTopicDeatil(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //动态列表
    @FormUrlEncoded
    @POST("api/listDynamic")
    fun listDynamic(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //动态详情
    @FormUrlEncoded
    @POST("api/getDynamicDetail")
    fun getDynamicDetail(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //增加浏览量
    @FormUrlEncoded
    @POST("api/addBrowseNum")
    fun addBrowseNum(@FieldMap map: Map<String, Any>): Observable<ResponseBody>


    //查询用户未读消息数量
    @FormUrlEncoded
    @POST("api/countUserUnRead")
    fun countUserUnRead(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //查询收货人地址
    @FormUrlEncoded
    @POST("api/selectPmConsigneeList")
    fun selectPmConsigneeList(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //协议获取
    @FormUrlEncoded
    @POST("api/selectPmProtocolById")
    fun selectPmProtocolById(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //根据id查询收款人信息
    @FormUrlEncoded
    @POST("api/selectPmBankById")
    fun selectPmBankById(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //用户话题或动态列表
    @FormUrlEncoded
    @POST("api/listUserTopicOrDynamic")
    fun listUserTopicOrDynamic(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //新增收货信息
    @FormUrlEncoded
    @POST("api/insertPmConsignee")
    fun insertPmConsignee(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //商品列表
    @FormUrlEncoded
    @POST("api/listGoods")
    fun listGoods(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //我的拍卖
    @FormUrlEncoded
    @POST("api/listMyAuction")
    fun listMyAuction(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //我的送拍列表
    @FormUrlEncoded
    @POST("api/listUsertoAuction")
    fun listUsertoAuction(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //竞拍记录
    @FormUrlEncoded
    @POST("api/listBidHistory")
    fun listBidHistory(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //修改密码
    @FormUrlEncoded
    @POST("api/changePassword")
    fun changePassword(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //提现申请
    @FormUrlEncoded
    @POST("api/withdraw")
    fun withdraw(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //充值
    @FormUrlEncoded
    @POST("api/topUp")
    fun topUp(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //交易记录
    @FormUrlEncoded
    @POST("api/listUserMoneyHistory")
    fun listUserMoneyHistory(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //修改收货信息
    @FormUrlEncoded
    @POST("api/updatePmConsignee")
    fun updatePmConsignee(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //设置默认地址
    @FormUrlEncoded
    @POST("api/defaultConsignee")
    fun defaultConsignee(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //删除收货地址
    @FormUrlEncoded
    @POST("api/deletePmConsigneeById")
    fun deletePmConsigneeById(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //自动竞价
    @FormUrlEncoded
    @POST("api/autoBid")
    fun autoBid(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //竞价
    @FormUrlEncoded
    @POST("api/bid")
    fun bid(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //发布话题
    @FormUrlEncoded
    @POST("api/issueTopic")
    fun issueTopic(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //发布动态
    @FormUrlEncoded
    @POST("api/issueDynamic")
    fun issueDynamics(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //话题分类列表
    @FormUrlEncoded
    @POST("api/listTopicClassify")
    fun listTopicClassify(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //搜索话题
    @FormUrlEncoded
    @POST("api/searchTopic")
    fun searchTopic(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //总搜索
    @FormUrlEncoded
    @POST("api/homeSearch")
    fun homeSearch(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //快拍支付
    @FormUrlEncoded
    @POST("api/fastAuctionPay")
    fun fastAuctionPay(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //支付保证金
    @FormUrlEncoded
    @POST("api/auctionPayEarnestMoney")
    fun auctionPayEarnestMoney(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //支付订单
    @FormUrlEncoded
    @POST("api/payOrder")
    fun payOrder(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //获取订单详情
    @FormUrlEncoded
    @POST("api/getOrderDetail")
    fun getOrderDetail(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //获取商品详情
    @FormUrlEncoded
    @POST("api/getGoodsDetail")
    fun getGoodsDetail(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //交付平台
    @FormUrlEncoded
    @POST("api/deliverToPlatform")
    fun deliverToPlatform(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //交付买家
    @FormUrlEncoded
    @POST("api/deliverToBuyer")
    fun deliverToBuyer(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //获取售后详情
    @FormUrlEncoded
    @POST("api/getAfterSaleDetail")
    fun getAfterSaleDetail(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //申请售后
    @FormUrlEncoded
    @POST("api/afterSale")
    fun afterSale(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //取消售后
    @FormUrlEncoded
    @POST("api/cancelAfterSale")
    fun cancelAfterSale(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //送拍
    @FormUrlEncoded
    @POST("api/toAuction")
    fun toAuction(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //支付服务费
    @FormUrlEncoded
    @POST("api/payFuWuFei")
    fun payFuWuFei(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //快拍再拍
    @FormUrlEncoded
    @POST("api/fastAgainAuction")
    fun fastAgainAuction(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //再拍
    @FormUrlEncoded
    @POST("api/againAuction")
    fun againAuction(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //用户消息列表
    @FormUrlEncoded
    @POST("api/listUserMessage")
    fun listUserMessage(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //阅读信息
    @FormUrlEncoded
    @POST("api/readMessage")
    fun readMessage(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //取消送拍
    @FormUrlEncoded
    @POST("api/cancel")
    fun cancelSongPai(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //放弃支付
    @FormUrlEncoded
    @POST("api/giveUpPay")
    fun giveUpPay(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //确认收货
    @FormUrlEncoded
    @POST("api/receive")
    fun receive(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //修改支付密码
    @FormUrlEncoded
    @POST("api/changePaymentCode")
    fun changePaymentCode(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //场次商品信息查询
    @FormUrlEncoded
    @POST("api/listSessionGoods")
    fun listSessionGoods(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //删除动态
    @FormUrlEncoded
    @POST("api/deleteUserTopicOrDynamic")
    fun deleteUserTopicOrDynamic(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //注销用户
    @FormUrlEncoded
    @POST("api/deleteUser")
    fun deleteUser(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

    //品牌列表
    @FormUrlEncoded
    @POST("api/listBrand")
    fun listBrand(@FieldMap map: Map<String, Any>): Observable<ResponseBody>

}
