/*
 * Shows a paged list of the goods in one session, whose id and title come from the intent extras
 * "id" and "goodsName". Pull-to-refresh reloads page 1 and load-more asks for the next page, both
 * through listSessionGoods. That method shares pageNo and mDataList with the adapter: page 1
 * replaces the list and later pages append to it. Each row opens GoodsDetailActivity, or the login
 * screen when not logged in. Its follow icon calls addFocus and flips its own state without
 * waiting for the reply.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_chang_ci_goods_list.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChangCiGoodsListActivity : BaseActivity() {

    /**
     * The activity owns this list and hands it to PaiMaiAdapter. It is changed in place and the
     * adapter notified, so it must not be replaced.
     */
    val mDataList = arrayListOf<PaiMaiListM.DataBean.RowBean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chang_ci_goods_list)
        iv_back_title.clickDelay {
            finish()
        }

        // With no goodsName extra, the title falls back to a fixed label.
        tv_title_title.text = intent.getStringExtra("goodsName") ?: "商品列表"
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // finishRefresh(400) ends the spinner after a fixed delay, whenever the request
                // itself returns.
                refreshLayout.finishRefresh(400)
                // pageNo is reset to 1 so the reply replaces the list instead of appending to it.
                pageNo = 1
                listSessionGoods()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // pageNo is raised before the request and lowered again if the request fails, so
                // a failed page is asked for again on the next load.
                pageNo++
                listSessionGoods()
            }
        })
        recyclerViewGoods.adapter = PaiMaiAdapter(mDataList)
        listSessionGoods()
    }

    private fun listSessionGoods() {
        val map = hashMapOf<String, Any>()
        // A missing id is sent as an empty string rather than left out.
        map["sessionId"] = intent.getStringExtra("id") ?: ""
        // Example: after two load-mores pageNo is 3, so with pageSize 10 the server is asked for
        // rows 21 to 30.
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        mCompositeSubscription!!.add(
            retrofitService!!.listSessionGoods(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // Lowering only above 1 keeps pageNo from dropping to 0 when page 1 fails.
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(t: ResponseBody) {
                        val s = t.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val base = Gson().fromJson(s, PaiMaiListM::class.java)
                                val data = base.data
                                // The list is cleared only after a good reply, so a failed refresh
                                // leaves the old rows on screen.
                                if (pageNo == 1) mDataList.clear()
                                // A null data or null rows adds nothing, but the adapter is still
                                // notified.
                                data?.rows?.let { mDataList.addAll(it) }
                                recyclerViewGoods.adapter?.notifyDataSetChanged()
                            }
                        })
                    }
                })
        )
    }

    /**
     * Sends a follow request of type 1 for one goods item. The reply is checked by
     * parsingReturnData, nothing is done on success, and errors are only printed.
     */
    internal fun addFocus(goodsId: String) {
        val map = hashMapOf<String, Any>()
        map["userId"] = Constans.userId
        map["focusedId"] = goodsId
        map["type"] = 1
        mCompositeSubscription!!.add(
            retrofitService!!.addFocus(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(t: ResponseBody) {
                        CommonTools.parsingReturnData(t.string(), object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                            }
                        })

                    }
                })
        )
    }

    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_paimai_jieshu, data) {

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            CommonTools.showGlideRoundedImage(
                this@ChangCiGoodsListActivity,
                (item.picture ?: "").split(",")[0],
                holder.getView(R.id.imageView)
            )
            holder.setText(R.id.tvBianHao, item.name)
                .setText(R.id.tv_bianhao, "编号:${item.id}")
                .setText(R.id.tvJieShuTime, "结束时间:${item.endTime}")
                .setText(R.id.tvQiPaiJia, "￥${item.currentPrice}")

            val ivGuanZhu = holder.getView<ImageView>(R.id.listGuanZhu)
            // The follow icon is hidden, yet its selected state and click handler are still set
            // below.
            ivGuanZhu.visibility = View.GONE
            if (!Constans.isLogin())
                ivGuanZhu.isSelected = false
            else
                ivGuanZhu.isSelected = item.isFocus.toString() != "0"
            ivGuanZhu.clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(Intent(this@ChangCiGoodsListActivity, LoginByPassActivity::class.java))
                    return@clickDelay
                }
                addFocus(item.id.toString())
                // The icon flips at once, before the server replies and whatever that reply is.
                ivGuanZhu.isSelected = !ivGuanZhu.isSelected
            }
            // Tapping the row needs a login. Without one, the login screen opens instead of the
            // detail.
            holder.getView<View>(R.id.llAll).clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(Intent(this@ChangCiGoodsListActivity, LoginByPassActivity::class.java))
                    return@clickDelay
                }
                startActivity(
                    Intent(this@ChangCiGoodsListActivity, GoodsDetailActivity::class.java)
                        .putExtra("goodsId", item.id)
                )
            }
        }
    }
}
