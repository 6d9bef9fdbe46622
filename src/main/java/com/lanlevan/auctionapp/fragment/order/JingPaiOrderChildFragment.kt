/*
 * Shows one page-by-page list of the user's auction orders, filtered by the status string given to
 * bindData, with buttons that act on each order. initData wires the list and the refresh and
 * load-more gestures to listMyAuction, which replaces the rows when pageNo is 1 and appends them
 * otherwise. giveUpPay, receive and cancelAfterSale each post a JingPaiOrderStatusChangedEvent on
 * success. The event handler resets pageNo to 1 and reloads, so a changed order shows its new
 * status. pageNo and mDataList are shared by the load path, the refresh listener and the event
 * handler.
 */
package com.lanlevan.auctionapp.fragment.order

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.user.jingpai.ApplyShouHouActivity
import com.lanlevan.auctionapp.activity.user.jingpai.JingPaiOrderDetailActivity
import com.lanlevan.auctionapp.activity.user.jingpai.ShouHouDetailActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.UserJingPaiListM
import com.lanlevan.auctionapp.dialog.MyBaseDialog
import com.lanlevan.auctionapp.event.JingPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class JingPaiOrderChildFragment : BaseFragment() {
    /**
     * Created in initData; reading it before initData has run throws, because it is lateinit.
     */
    private lateinit var myRvAdapter: OrderAdapter
    /**
     * The adapter is built over this list; listMyAuction clears or appends to it and then calls
     * notifyDataSetChanged to redraw the rows.
     */
    var mDataList : ArrayList<UserJingPaiListM.DataBean.RowBean> = arrayListOf()
    /**
     * Read from the arguments on every access, so it is the empty string when no arguments were
     * set.
     */
    private val statusOfApi get() = arguments?.getString("statusOfApi") ?: ""

    /**
     * This must be called before the fragment is shown; statusOfApi is sent unchanged as the
     * "status" filter, and an empty string is sent if bindData was never called. It is kept in
     * the arguments, so a fragment the system recreates keeps it.
     */
    fun bindData(statusOfApi: String): JingPaiOrderChildFragment {
        arguments = Bundle().apply { putString("statusOfApi", statusOfApi) }
        return this
    }

    override fun initView() = R.layout.fragment_jipai_child

    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        myRvAdapter = OrderAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The spinner is closed after 400 ms whatever the request does; results arrive
                // later through listMyAuction's observer.
                refreshLayout.finishLoadMore(400)
                // pageNo goes up before the request is made; onError takes it back, so a failed
                // load-more asks for the same page on the next attempt.
                pageNo = pageNo.plus(1)
                listMyAuction()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshLayout.finishRefresh(400)
                // Setting page 1 makes onNext clear the current rows before adding the new ones.
                pageNo = 1
                listMyAuction()
            }
        })
        // The first load sends the current pageNo, and onNext clears the list only when that value
        // is 1.
        listMyAuction()
    }

    private fun listMyAuction() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        // The status filter is sent unchanged; pageSize is fixed at 10 rows per page.
        map["status"] = statusOfApi
        map["pageNum"] = pageNo
        map["pageSize"] = 10

        // The request runs on the IO scheduler and its callbacks run on the main thread, so the
        // list and adapter are only touched there; both inherited fields are forced with !!, so a
        // null one throws here.
        mCompositeSubscription!!.add(retrofitService!!
            .listMyAuction(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                // On error the list stays as it is, a later page number goes back to the page
                // shown, and the progress dialog is closed.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    if (pageNo > 1) pageNo--
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so the text is kept in json for both the
                    // check and the Gson parse.
                    var json = data.string()
                    // Only onParsingSuccess is overridden, so a reply the helper does not accept
                    // changes neither the rows nor pageNo.
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // A reply with no data block leaves the list unchanged.
                            val dataBean = Gson().fromJson(json, UserJingPaiListM::class.java).data
                            if (dataBean != null) {
                                // For example, a refresh that returns 10 rows gives 10 rows, and a
                                // load-more of page 2 then appends up to 10 more, giving up to 20.
                                if(pageNo == 1){
                                    mDataList.clear()
                                }
                                mDataList.addAll(dataBean.rows)
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }
            })
        )
    }

    /**
     * On success the event is posted and the handler reloads page 1; unlike receive and
     * cancelAfterSale, no toast is shown.
     */
    fun giveUpPay(goodsId: String) {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId

        mCompositeSubscription!!.add(retrofitService!!
            .giveUpPay(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    var json = data.string()
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                        }
                    })
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }
            })
        )
    }

    /**
     * Confirms receipt of the goods; on success it shows a toast and posts the event that reloads
     * page 1.
     */
    fun receive(goodsId: String) {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId

        mCompositeSubscription!!.add(retrofitService!!
            .receive(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    var json = data.string()
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            CommonTools.toastShort("收货成功！")
                            EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                        }
                    })
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }
            })
        )
    }

    /**
     * Withdraws a pending after-sale request; on success it shows a toast and posts the event that
     * reloads page 1.
     */
    fun cancelAfterSale(goodsId: String) {
        val map = HashMap<String, Any>()
        map["goodsId"] = goodsId

        mCompositeSubscription!!.add(retrofitService!!
            .cancelAfterSale(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    var json = data.string()
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            CommonTools.toastShort("撤销成功！")
                            EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                        }
                    })
                }

                override fun onCompleted() {
                    cancelProgressDialog()
                }
            })
        )
    }

    fun listKeFu() {
        // A new API object is created on every call.
        val api: IWXAPI = WXAPIFactory.createWXAPI(requireContext(), "YOUR_WX_APP_ID")
        // minimum WeChat SDK level able to open the customer service chat
        if (api.wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            val req = WXOpenCustomerServiceChat.Req()
            req.corpId = "YOUR_CORP_ID" // 企业ID
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID" // 客服URL
            api.sendReq(req)
        } else {
            // Only a reported level of 0 shows the not-installed toast; any other level below the
            // minimum shows nothing.
            if(api.wxAppSupportAPI == 0){
                CommonTools.toastShort("您还没有安装微信，请安装后重试")
            }
        }
    }

    /**
     * Runs on the main thread when the default bus delivers the event to this fragment, so
     * changing the list and reloading is allowed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJingPaiOrderStatusChangedMessage(message: JingPaiOrderStatusChangedEvent) {
        pageNo = 1
        listMyAuction()
    }

    /**
     * Inner, so the row handlers can call the fragment's startActivity, requireContext and action
     * methods.
     */
    inner class OrderAdapter(data: ArrayList<UserJingPaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<UserJingPaiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_jingpai_order, data){
        /**
         * Every button is hidden first because holders are reused; a holder last bound to a
         * status-10 row would otherwise keep its pay buttons when bound to a status-11 row.
         */
        override fun convert(holder: BaseViewHolder, item: UserJingPaiListM.DataBean.RowBean) {
            val llAll = holder.getView<ConstraintLayout>(R.id.llAll)
            val tvDeposit = holder.getView<TextView>(R.id.tvDeposit)
            val tvDetail = holder.getView<TextView>(R.id.tvDetail)
            val tvWuLiu = holder.getView<TextView>(R.id.tvWuLiu)
            val tvShenQing = holder.getView<TextView>(R.id.tvShenQing)
            val tvShouHuo = holder.getView<TextView>(R.id.tvShouHuo)
            val tvJieChu = holder.getView<TextView>(R.id.tvJieChu)
            val tvShouHouDetail = holder.getView<TextView>(R.id.tvShouHouDetail)
            tvDeposit.isVisible = false
            tvDetail.isVisible = false
            tvWuLiu.isVisible = false
            tvShouHuo.isVisible = false
            tvShenQing.isVisible = false
            tvJieChu.isVisible = false
            tvShouHouDetail.isVisible = false

            // picture holds comma-separated entries and only the first is shown, so "a.jpg,b.jpg"
            // shows "a.jpg"; a null picture passes an empty string.
            CommonTools.showGlideRoundedImage(requireContext(), item.picture?.split(",")?.get(0)?:"", holder.getView(R.id.ivThumb))
            holder.setText(R.id.tvNumber, "订单编号:"+item.orderNumber)
                .setText(R.id.tvTitle, item.name.toString())
                .setText(R.id.tvPrice, "￥"+item.winAuctionPrice)
                .setText(R.id.tvStatus, getStatus(item.status, item.afterSaleType))

            // Status 14 and any status not listed here show no buttons. For example, status 12
            // shows the receive and after-sale buttons, and status 16 shows the detail button plus
            // withdraw when afterSaleStatus is "0".
            when(item.status){
                10 -> {//待付款
                    tvDeposit.isVisible = true
                    tvDetail.isVisible = true
                }
                11 -> {//待发货
                    tvWuLiu.isVisible = true
                }
                12 -> {//待收货
                    tvShouHuo.isVisible = true
                    tvShenQing.isVisible = true
                }
                13 -> {//已完成
                    tvShenQing.isVisible = true
                }
                16 -> {//售后
                    // afterSaleStatus is compared as the string "0", not as a number.
                    if(item.afterSaleStatus == "0"){//售后中可撤销
                        tvJieChu.isVisible = true
                    }
                    tvShouHouDetail.isVisible = true
                }
            }

            // Tapping anywhere on the row opens the order detail, keyed by item.id, the same as
            // the tvDetail button.
            llAll.clickDelay {
                startActivity(Intent(requireContext(), JingPaiOrderDetailActivity::class.java).putExtra("goodsId", item.id))
            }

            // The dialog's listener calls giveUpPay, so nothing is sent unless the dialog calls
            // onClick.
            tvDeposit.clickDelay {//放弃支付尾款
                MyBaseDialog(requireContext())
                    .setMessageText("放弃支付尾款，将扣除保证金，确认放弃？")
                    .setRightText("确认")
                    .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                        override fun onClick() {
                            // A null id is sent as an empty goodsId.
                            item.id.let { it1 -> giveUpPay(it1?:"") }
                        }
                    }).show()
            }

            tvDetail.clickDelay {
                startActivity(Intent(requireContext(), JingPaiOrderDetailActivity::class.java).putExtra("goodsId", item.id))
            }

            // The after-sale form gets both goodsId and orderNumber; it is offered for statuses 12
            // and 13.
            tvShenQing.clickDelay {
                startActivity(Intent(requireContext(), ApplyShouHouActivity::class.java)
                    .putExtra("goodsId", item.id).putExtra("orderNumber", item.orderNumber))
            }

            // Shown only for status 11; it opens the customer-service chat through listKeFu rather
            // than a tracking screen.
            tvWuLiu.clickDelay {
                listKeFu()
            }

            // Confirmation comes first; the listener then calls receive with the id, or an empty
            // string when the id is null.
            tvShouHuo.clickDelay {
                MyBaseDialog(requireContext())
                    .setMessageText("是否确认收货？")
                    .setRightText("确认")
                    .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        item.id.let { it1 -> receive(it1?:"") }
                    }
                }).show()
            }

            // Shown only for status 16 with afterSaleStatus "0"; a confirmed dialog calls
            // cancelAfterSale.
            tvJieChu.clickDelay {
                MyBaseDialog(requireContext())
                    .setMessageText("是否确认撤销售后申请？")
                    .setRightText("确认")
                    .setOnDialogClickListener(object : MyBaseDialog.OnDialogClickListener {
                    override fun onClick() {
                        item.id.let { it1 -> cancelAfterSale(it1?:"") }
                    }
                }).show()
            }

            tvShouHouDetail.clickDelay {
                // Unlike the other screens, a null id is put as an empty string here rather than
                // as a null extra.
                startActivity(Intent(requireContext(), ShouHouDetailActivity::class.java).putExtra("goodsId", item.id?:""))
            }
        }

        /**
         * Statuses 13 and 14 share one label, status 16 takes its label from afterSaleType (1
         * gives the first label, any other value the second), and any other status gives an empty
         * string, so tvStatus is blank.
         */
        private fun getStatus(status: Int, afterSaleType: Int): String {
            var statusText = ""
            when (status) {
                10 -> statusText = "待付款"
                11 -> statusText = "待发货"
                12 -> statusText = "待收货"
                13, 14 -> statusText = "已完成"
                16 -> if (afterSaleType == 1) statusText = "退货" else statusText = "退款"
            }
            return statusText
        }

    }

}
