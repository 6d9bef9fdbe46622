/*
 * Shows an order's delivery details (consignee name, phone and address, courier company and
 * tracking number) and, for most statuses, a live countdown to the automatic-receipt deadline.
 * onCreate reads the goods id and wires the title bar, and every onResume fetches the order detail
 * again. The response is parsed on the main thread and written straight into the views. For a
 * status other than 18, a background thread is started once. Each second it posts a countdown
 * update to the UI thread. The isRunning flag, shared by that thread and the UI thread, ends the
 * loop when the deadline passes or the activity is destroyed.
 */
package com.lanlevan.auctionapp.activity.user

import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.Gson
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.OrderDetailM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_wu_liu_info.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class WuLiuInfoActivity : BaseActivity() {

    /**
     * Set in onCreate, which always runs before the first onResume, so getOrderDetail never sees
     * it uninitialised; a missing extra becomes an empty string, not null.
     */
    private lateinit var goodsId: String
    private var goodsStatus = ""
    /**
     * Null means no countdown thread has been started; getOrderDetail checks it so repeated
     * resumes never start a second loop.
     */
    var threadTime: Thread? = null

    /**
     * Written on the UI thread (expiry, onDestroy) and read by the worker at the top of each pass,
     * so the loop can run at most one more pass after it is cleared.
     */
    var isRunning = true//倒计时线程是否继续运行

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wu_liu_info)

        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "发货信息"

        goodsId = intent.getStringExtra("goodsId").orEmpty()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to the screen fetches again; for a status other than
        // 18 the countdown thread is started by the first fetch only.
        getOrderDetail()
    }

    private fun getOrderDetail() {
        val map = mutableMapOf<String, Any>()
        map["goodsId"] = goodsId
        // The request runs on the io scheduler and its callbacks on the main thread, so onNext may
        // touch views directly; the subscription is added to the shared composite, and the
        // progress dialog is dismissed on either completion or error.
        mCompositeSubscription!!.add(
            retrofitService!!.getOrderDetail(map)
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

                    override fun onNext(t: ResponseBody) {
                        // The body can be read only once, so the same string is handed both to
                        // parsingReturnData and to Gson.
                        val json = t.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val data = Gson().fromJson(json, OrderDetailM::class.java).data
                                // A null data object leaves every view as it was.
                                data?.apply {

                                    tvShouHuoUserName.text = consigneeName
                                    tvShouHuoUserPhone.text = consigneeTel
                                    tvShouHuoAddress.text = consigneeAddress

                                    tvWuLiuName.text = expressCompany
                                    tvWuLiuNumber.text = expressNumber

                                    // Status 18 hides the countdown, remark and status icon, and
                                    // no thread is started; otherwise one starts if none has.
                                    if (status == 18) {
                                        tvStatus.visibility = View.GONE
                                        tvRemark.visibility = View.GONE
                                        ivStatus.visibility = View.GONE
                                    } else if (threadTime == null) {

                                        //每秒刷新距自动收货截止时间的倒计时
                                        threadTime = Thread {
                                            // Each pass posts one UI update and then sleeps, so
                                            // the display ticks about once per second for as long
                                            // as isRunning stays true.
                                            while (isRunning) {
                                                runOnUiThread {
                                                    //已到截止时间则自动收货并关闭页面
                                                    val time = TimeUtils.string2Millis(receiveDeadline) - System.currentTimeMillis()
                                                    if (time <= 0) {
                                                        CommonTools.toastShort("订单已自动收货！")
                                                        isRunning = false
                                                        finish()
                                                    }

                                                    tvStatus.text = "倒计时: " + CommonTools.getTian(time) + "天 " + CommonTools.getXiaoShi(time) + "时 " + CommonTools.getFen(
                                                        time
                                                    ) + "分 " + CommonTools.getMiao(time) + "秒"
                                                }
                                                // The sleep happens on the worker thread, so the UI
                                                // thread is never blocked; only the posted block
                                                // touches views.
                                                Thread.sleep(1000)
                                            }
                                        }
                                        // The reference is kept so that later fetches see a
                                        // non-null value and skip this branch.
                                        threadTime?.start()
                                    }
                                }
                            }
                        })
                    }
                })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag lets the loop exit after its current sleep; nulling the field only
        // drops the reference and does not interrupt the thread.
        isRunning = false
        if (threadTime != null) {
            threadTime = null
        }
    }
}
