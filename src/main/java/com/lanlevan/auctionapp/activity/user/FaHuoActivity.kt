/*
 * Lets the seller enter a courier company and a tracking number for one goods item, then sends
 * them to one of two delivery endpoints. onCreate reads goodsId from the intent, wires the back
 * and copy-address buttons, then calls getOrderDetail, which fetches the order and only then
 * attaches the submit handler. The order's type field picks the route: "2" also fills in the
 * consignee views, "1" submits through deliverToPlatform, and any other value submits through
 * deliverToBuyer. After a parsed success, both submit paths post order-status events for listeners
 * and close the screen.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.OrderDetailM
import com.lanlevan.auctionapp.event.JiPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.event.KuaiPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.HashMap

class FaHuoActivity : BaseActivity() {
    /**
     * Falls back to an empty string when the intent has no "goodsId" extra, and that value is then
     * sent as-is in every request.
     */
    private var goodsId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fa_huo)
        goodsId = intent.getStringExtra("goodsId") ?: ""
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "发货"

        getOrderDetail()
        // The copied text is built from whatever the three address views show at tap time. Before
        // the detail request succeeds, or for orders whose type is not "2", it holds the layout's
        // default text.
        findViewById<ImageView>(R.id.ivCopy).clickDelay {
            val addressInfo = "收货人:" + findViewById<TextView>(R.id.tvAddressUserName).text +
                    "\n联系电话:" + findViewById<TextView>(R.id.tvAddressUserPhone).text +
                    "\n收货地址:" + findViewById<TextView>(R.id.tvAddressDetail).text
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", addressInfo))
            CommonTools.toastShort("已复制到粘贴板")
        }
    }

    /**
     * Fetches the order by goodsId; observeOn moves the callbacks to the main thread so they can
     * touch views. Errors only print the stack trace and dismiss the progress dialog, with no
     * message to the user.
     */
    private fun getOrderDetail() {
        val params: MutableMap<String, Any> = HashMap()
        params["goodsId"] = goodsId
        mCompositeSubscription!!.add(
            retrofitService!!.getOrderDetail(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // string() consumes the response body, so it is read once here and the
                        // same text is reused for both the status parse and the Gson parse.
                        val returnData = data.string()
                        CommonTools.parsingReturnData(returnData, object : CommonTools.OnParsingReturnListener {

                            override fun onParsingSuccess() {
                                // The same text is parsed a second time, into OrderDetailM. If
                                // data is null, nothing is shown and the submit button never gets
                                // a handler.
                                val orderData = Gson().fromJson(returnData, OrderDetailM::class.java).data
                                if (orderData != null) {
                                    if (orderData.type == "2") {
                                        findViewById<TextView>(R.id.tvAddressUserName).text = orderData.consigneeName
                                        findViewById<TextView>(R.id.tvAddressUserPhone).text = orderData.consigneeTel
                                        findViewById<TextView>(R.id.tvAddressDetail).text = orderData.consigneeAddress
                                    }
                                    // The submit handler is attached only after the order loads,
                                    // so taps on the button before then do nothing.
                                    findViewById<TextView>(R.id.tvCommit).clickDelay {
                                        // Inputs are checked in order, company first and then
                                        // number, and only for emptiness, so text made only of
                                        // spaces passes.
                                        val expressCompany = findViewById<EditText>(R.id.etGongSi).text.toString()
                                        if (expressCompany.isEmpty()) {
                                            CommonTools.toastShort("请输入快递公司")
                                            return@clickDelay
                                        }
                                        val expressNumber = findViewById<EditText>(R.id.etNumber).text.toString()
                                        if (expressNumber.isEmpty()) {
                                            CommonTools.toastShort("请输入快递单号")
                                            return@clickDelay
                                        }
                                        // Only type "1" goes to the platform endpoint; every other
                                        // value, including "2", goes to the buyer endpoint.
                                        if (orderData.type == "1") {
                                            deliverToPlatform(expressCompany, expressNumber)
                                        } else {
                                            deliverToBuyer(expressCompany, expressNumber)
                                        }
                                    }
                                }
                            }
                        })
                    }
                }))
    }

    /**
     * Sends goodsId plus the two inputs. On a parsed success it shows a toast, posts
     * JiPaiOrderStatusChangedEvent with 0, 2 and 3 so that listeners for each of those values can
     * react, and then finishes. On an error the screen stays open and the entered text is kept.
     */
    internal fun deliverToPlatform(expressCompany: String, expressNumber: String) {
        val params: MutableMap<String, Any> = HashMap()
        params["goodsId"] = goodsId
        params["expressCompany"] = expressCompany
        params["expressNumber"] = expressNumber
        mCompositeSubscription!!.add(
            retrofitService!!.deliverToPlatform(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val returnData = data.string()
                        CommonTools.parsingReturnData(returnData, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("发货成功！")
                                //通知订单状态改变
                                EventBus.getDefault().post(JiPaiOrderStatusChangedEvent(0))
                                EventBus.getDefault().post(JiPaiOrderStatusChangedEvent(2))
                                EventBus.getDefault().post(JiPaiOrderStatusChangedEvent(3))
                                finish()
                            }
                        })
                    }
                })
        )
    }

    /**
     * Builds the same three-field request as deliverToPlatform but calls deliverToBuyer, and on
     * success posts KuaiPaiOrderStatusChangedEvent with 0, 5 and 6 before finishing.
     */
    internal fun deliverToBuyer(expressCompany: String, expressNumber: String) {
        val params: MutableMap<String, Any> = HashMap()
        params["goodsId"] = goodsId
        params["expressCompany"] = expressCompany
        params["expressNumber"] = expressNumber
        mCompositeSubscription!!.add(
            retrofitService!!.deliverToBuyer(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val returnData = data.string()
                        CommonTools.parsingReturnData(returnData, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("发货成功！")
                                //通知订单状态改变
                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(0))
                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(5))
                                EventBus.getDefault().post(KuaiPaiOrderStatusChangedEvent(6))
                                finish()
                            }
                        })
                    }
                })
        )
    }
}
