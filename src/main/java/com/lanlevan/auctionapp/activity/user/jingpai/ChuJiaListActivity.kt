/*
 * Shows a paged bid history for one auction item, with refresh and load-more gestures. Every load
 * goes through listBidHistory, which sends the goods id, user id, page number and a fixed page
 * size of 20. When the response is valid it either replaces or extends the shared row list. The
 * adapter holds that same list, so a full notify redraws it. pageNo is the only paging state:
 * refresh resets it, load-more raises it, and a failed request lowers it again. Each row shows the
 * bidder's pseudonym or nickname, with an auto-bid marker, and the top row is highlighted as the
 * latest bid.
 */
package com.lanlevan.auctionapp.activity.user.jingpai

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.BidListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_chu_jia_list.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChuJiaListActivity : BaseActivity() {

    /**
     * Never reassigned; the adapter is built on this same instance, so clearing or appending here
     * plus notifyDataSetChanged is all it takes to redraw the list.
     */
    private val mBidListM = arrayListOf<BidListM.DataBean.RowBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chu_jia_list)

        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "出价记录"

        (recyclerViewJiLu.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false //默认为true

        recyclerViewJiLu.adapter = BidAdapter(mBidListM)
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The indicator is closed after 400 ms whatever the request's outcome; it does not
                // wait for the response.
                refreshLayout.finishRefresh(400)
                // Resetting to 1 makes the response clear the list before adding rows.
                pageNo = 1
                listBidHistory()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // The page number goes up before the request; a failed request takes it back down,
                // so the next pull asks for the same page again.
                pageNo++
                listBidHistory()
            }
        })
        // First load on opening; this class changes pageNo only in the refresh and load-more
        // handlers, so this call uses whatever value pageNo already holds.
        listBidHistory()
    }

    private fun listBidHistory() {
        val map = mutableMapOf<String, Any>()
        // Read from the intent on every call; a missing extra is sent as an empty string.
        map["goodsId"] = intent.getStringExtra("goodsId").orEmpty()
        map["userId"] = Constans.userId
        map["pageNum"] = pageNo
        // Fixed page size; for example, pageNum 3 with pageSize 20 asks for the third block of 20
        // rows.
        map["pageSize"] = 20
        mCompositeSubscription!!.add(retrofitService!!.listBidHistory(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                    // The guard keeps the page at 1 or above; for example, a failed refresh leaves
                    // pageNo at 1, while a failed load of page 3 drops it to 2.
                    if (pageNo > 1) pageNo--
                }

                override fun onNext(t: ResponseBody) {
                    val json = t.string()
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // A null data object leaves the list and the screen unchanged.
                            val data = Gson().fromJson(json, BidListM::class.java).data
                            data?.run {
                                // Page 1 replaces the list and later pages append, so a refresh
                                // after loading more starts again from the first 20 rows. The page
                                // is the one this request asked for.
                                if (map["pageNum"] == 1) mBidListM.clear()
                                mBidListM.addAll(this.rows)
                                // A full notify is used because a page-1 response both removes and
                                // inserts rows.
                                recyclerViewJiLu.adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }

            })
        )
    }

    /**
     * Inner class so that it can reach this@ChuJiaListActivity for image loading and the
     * activity's resources for colours.
     */
    inner class BidAdapter(data: ArrayList<BidListM.DataBean.RowBean>) : BaseQuickAdapter<BidListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_bid, data) {

        override fun convert(holder: BaseViewHolder, item: BidListM.DataBean.RowBean) {
            item.run {
                // A non-empty cryptonym means the bidder is shown under that name with the
                // launcher icon in place of their avatar.
                if (cryptonym.isNullOrEmpty()) {
                    CommonTools.showGlideRoundedImage(this@ChuJiaListActivity, avatar, holder.getView(R.id.iv_img))
                } else {
                    holder.getView<RoundedImageView>(R.id.iv_img).setImageResource(R.mipmap.ic_launcher)
                }

                val userName = if (cryptonym.isNullOrEmpty()) {
                    // isAuto must not be null here; a null value throws at the !!, in either name
                    // branch.
                    if (isAuto!! == 1)
                        nickName + "(自动出价)"
                    else
                        nickName
                } else {
                    if (isAuto!! == 1)
                        cryptonym + "(自动出价)"
                    else
                        cryptonym
                }
                holder.setText(R.id.tvUserName, userName)
                    .setText(R.id.tv_time, TimeUtils.getFriendlyTimeSpanByNow(item.createTime))

                val tvPrice = holder.getView<TextView>(R.id.tvPrice)
                // Only the row at adapter position 0 gets the 最新出价 label in red; every other row
                // is labelled 出价 in grey.
                if (holder.layoutPosition == 0) {
                    tvPrice.text = "最新出价" + item.bidPrice
                    tvPrice.setTextColor(resources.getColor(R.color.color_CF2F2F))
                } else {
                    tvPrice.text = "出价" + item.bidPrice
                    tvPrice.setTextColor(resources.getColor(R.color.color_777))
                }
            }
        }

    }

}
