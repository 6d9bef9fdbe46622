/*
 * Shows one consigned item's order detail, keyed by the "goodsId" extra. onCreate stores the id,
 * and every onResume refetches the detail on an IO thread. On a successful parse, back on the main
 * thread, the status is recorded and the data bean goes to updateUI. updateUI fills prices and
 * order fields, reveals sections for status 13 or 14, and wires the re-auction and
 * customer-service buttons. Re-auction submits the id; on success it broadcasts two status events
 * and closes.
 */
package com.lanlevan.auctionapp.activity.user

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.OrderDetailM
import com.lanlevan.auctionapp.event.KuaiPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 送拍商品详情
 */
class SongPaiOrderDetailActivity : BaseActivity() {
    private var goodsId = ""
    /**
     * Copied from the latest fetched detail's status just before updateUI runs.
     */
    var orderStatus = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_song_pai_order_detail)

        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "订单详情"

        goodsId = intent.getStringExtra("goodsId") ?: ""
    }

    /**
     * Fetching here rather than in onCreate refreshes the page each time it returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        getOrderDetail()
    }

    private fun getOrderDetail() {
        val params = mutableMapOf<String, Any>()
        params["goodsId"] = goodsId
        // Registered in mCompositeSubscription with the activity's other requests. The !! asserts
        // throw NullPointerException if either field is null.
        mCompositeSubscription!!.add(retrofitService!!.getOrderDetail(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // Read once into str because ResponseBody.string() consumes the stream. str is
                    // then reused by the parse check and by Gson.
                    val str = data.string()
                    CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // Runs only after parsingReturnData reports success. A null data field
                            // skips the update and leaves orderStatus unchanged.
                            val dataBean = Gson().fromJson(str, OrderDetailM::class.java).data
                            dataBean?.let {
                                orderStatus = it.status

                                updateUI(it)
                            }
                        }
                    })
                }
            }))
    }

    @SuppressLint("SetTextI18n")
    fun updateUI(bean: OrderDetailM.DataBean) {
        // Only the first comma-separated picture is shown. A null or empty picture splits to one
        // empty string, so pics[0] exists.
        val pics = (bean.picture ?: "").split(",")
        CommonTools.showGlideRoundedImage(this, pics[0], findViewById<RoundedImageView>(R.id.ivGoodsPic))
        findViewById<TextView>(R.id.tvGoodsName).text = bean.name
        findViewById<TextView>(R.id.tvGoodsPrice).text = "￥${bean.winAuctionPrice}"

        findViewById<TextView>(R.id.tvTotalMoney).text = "￥${bean.winAuctionPrice}"
        // Payout is the winning price minus brokerage, e.g. 1000 and 50 give 950.
        findViewById<TextView>(R.id.tvPayMoney).text = "￥${bean.winAuctionPrice - bean.brokerage}"
        findViewById<TextView>(R.id.tvBaoZhengJinMoney).text = "￥${bean.earnestMoney}"
        findViewById<TextView>(R.id.tvOrderNumber).text = "${bean.orderNumber}"

        // Only statuses 13 and 14 change visibility and status text. Any other value keeps the
        // layout's defaults.
        when(bean.status) {
            13 -> {// 交易成功
                findViewById<LinearLayout>(R.id.llShiShou).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStatus).text = "交易成功"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_finish)
                findViewById<LinearLayout>(R.id.llPayTime).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvPayTime).text = bean.retainagePayTime

                if (bean.type == "2") {
                    findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvShouHuoUserName).text = bean.consigneeName
                    findViewById<TextView>(R.id.tvShouHuoUserPhone).text = bean.consigneeTel
                    findViewById<TextView>(R.id.tvShouHuoDetail).text = bean.consigneeAddress
                }
            }
            14 -> {// 交易失败
                findViewById<ConstraintLayout>(R.id.llShouHuoAddress).visibility = View.GONE
                // For type "2", a failure shows the deposit row and the re-auction button. Other
                // types get the customer service button.
                if (bean.type == "2") {
                    findViewById<LinearLayout>(R.id.llBaoZhengJin).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvAgain).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvLianXiKeFu).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.tvStatus).text = "交易失败"
                findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.icon_status_shibai)
            }
        }

        // Both handlers are wired on every update regardless of status. Whether they can be tapped
        // depends on visibility set above or in the layout.
        findViewById<TextView>(R.id.tvAgain).clickDelay {
            fastAgainAuction()
        }

        findViewById<TextView>(R.id.tvLianXiKeFu).clickDelay {
            listKeFu()
        }
    }

    private fun listKeFu() {
        val iwxapi = WXAPIFactory.createWXAPI(
            this,
            "YOUR_WX_APP_ID"
        )
        // The chat request is sent only when the installed WeChat API level supports open customer
        // service chat. A level of 0 gets the not-installed toast; a lower nonzero level gets no
        // response.
        if (iwxapi.wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            val req = WXOpenCustomerServiceChat.Req()
            req.corpId = "YOUR_CORP_ID" // 企业ID
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID" // 客服URL
            iwxapi.sendReq(req)
        } else if (iwxapi.wxAppSupportAPI == 0) {
            CommonTools.toastShort("您还没有安装微信，请安装后重试")
        }
    }

    private fun fastAgainAuction() {
        val params = mutableMapOf<String, Any>()
        params["goodsId"] = goodsId
        mCompositeSubscription!!.add(retrofitService!!.fastAgainAuction(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    val str = data.string()
                    CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            CommonTools.toastShort("提交成功")
                            // Posts KuaiPaiOrderStatusChangedEvent with 0 and then 7, reaching
                            // subscribers of either value, before closing.
                            EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(0))
                            EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(7))
                            finish()
                        }
                    })
                }
            }))
    }
}
