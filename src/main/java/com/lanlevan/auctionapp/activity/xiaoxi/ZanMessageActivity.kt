/*
 * Shows the current user's "liked" notifications as a paged list. onCreate sets up the back
 * button, the title and an adapter over mDataList, then loads page 1. Pull-to-refresh resets
 * pageNo to 1 and load-more increments it, and both call listUserMessage again. Each response is
 * parsed with Gson, then either replaces the list (page 1) or is appended to it, and the adapter
 * redraws. Tapping a row opens the topic or dynamic detail screen, chosen by the row's type2.
 */
package com.lanlevan.auctionapp.activity.xiaoxi

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.dtandhuati.DongTaiDetailActivity
import com.lanlevan.auctionapp.activity.dtandhuati.HuaTiDetailActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.XiaoXiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_ping_lun_message.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ZanMessageActivity : BaseActivity() {//点赞消息
    /**
     * The adapter holds this same list object, and listUserMessage changes it in place. The rows
     * on screen therefore change only after notifyDataSetChanged is called.
     */
    private val mDataList: ArrayList<XiaoXiListM.DataBean.RowBean> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ping_lun_message)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "赞我的"
        recyclerViewXiaoXi.adapter = MyAdapter(mDataList)
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The indicator closes after 400 ms whether or not the request has finished, so it
                // does not wait for the response.
                refreshLayout.finishLoadMore(400)
                // pageNo is raised before the request is built so that listUserMessage sends the
                // new value; after the first page it goes from 1 to 2.
                pageNo++
                listUserMessage()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshLayout.finishRefresh(400)
                // Setting pageNo to 1 makes the response handler clear mDataList before adding
                // rows, so a refresh replaces the list instead of appending to it.
                pageNo = 1
                listUserMessage()
            }
        })
        // The first load must start at page 1 so that its response clears and then fills the list.
        pageNo = 1
        listUserMessage()
    }

    private fun listUserMessage() {//我的消息列表
        /**
         * userId 用户id
         * type 3、点赞
         */
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["type"] = 3
        map["pageNum"] = pageNo
        // The page size is fixed at 10, so pageNum 3 asks for rows 21 to 30.
        map["pageSize"] = 10
        // Both !! assertions throw if the base class has not set mCompositeSubscription or
        // retrofitService before this runs.
        mCompositeSubscription!!.add(
            retrofitService!!.listUserMessage(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        // On failure the error is only printed, and mDataList and pageNo stay as
                        // they were.
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        // An OkHttp ResponseBody can be read only once. The text is kept in s and
                        // used for both the status check and the Gson parse.
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            // The list is changed only inside this success callback of
                            // CommonTools.parsingReturnData.
                            override fun onParsingSuccess() {
                                val dataBean = Gson().fromJson(s, XiaoXiListM::class.java).data
                                // pageNo is read when the response arrives, not when the request
                                // was sent.
                                if (pageNo == 1) {
                                    mDataList.clear()
                                }
                                // If data is null, nothing is added. A page-1 response with null
                                // data therefore leaves the list empty.
                                if (dataBean != null) {
                                    //可能存在 dataBean=null
                                    mDataList.addAll(dataBean.rows)
                                }
                                recyclerViewXiaoXi.adapter?.notifyDataSetChanged()
                            }
                        })
                    }
                })

        )
    }

    /**
     * It is an inner class so convert can start activities and load images with the activity as
     * context.
     */
    inner class MyAdapter(data: ArrayList<XiaoXiListM.DataBean.RowBean>, ) :
        BaseQuickAdapter<XiaoXiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_xiaoxi_pinlun,
            data
        ) {
        override fun convert(holder: BaseViewHolder, item: XiaoXiListM.DataBean.RowBean) {  //type2表示消息类型，1代表话题，2代表动态
            // The comment text is put into tv_xiaoxi_q, but setGone(true) then hides that view.
            // Only the name, the target's content, the time and the fixed label are shown.
            holder.setText(R.id.tv_xiaoxi_name, item.nickName)//评论玩家
                .setText(R.id.tv_xiaoxi_q, item.content)//评论内容
                .setGone(R.id.tv_xiaoxi_q, true)
                .setText(
                    R.id.tv_xiaoxi_t,
                    item.duiXiang?.content ?: ""//动态或者话题的内容
                )
                .setText(R.id.tv_xiaoxi_time, item.createTime.toString())//创建时间
                .setText(R.id.tv_xiaoxi_type, "赞了我")
                .setText(R.id.tv_xiaoxi_time, item.createTime.toString())//创建时间
            // Image fields may hold comma-separated URLs, and only the first one is shown. A null
            // value becomes "", which splits to [""], so index 0 always exists.
            CommonTools.showGlideRoundedImage(this@ZanMessageActivity, (item.avatar?:"").split(",")[0], holder.getView<RoundedImageView>(R.id.iv_xiaoxi_people))
            CommonTools.showGlideRoundedImage(this@ZanMessageActivity, (item.duiXiang?.picture?:"").split(",")[0], holder.getView<RoundedImageView>(R.id.iv_xiaoxi_res))//图片
            holder.getView<View>(R.id.llAll).clickDelay{
                // A type2 of 1 opens the topic detail with topicId. Any other value opens the
                // dynamic detail with dynamicId, and both use dynamicOrTopicId.
                if (item.type2 == 1) {
                    startActivity(
                        Intent(
                            this@ZanMessageActivity,
                            HuaTiDetailActivity::class.java
                        ).putExtra("topicId", item.dynamicOrTopicId)
                    )
                } else {
                    startActivity(
                        Intent(
                            this@ZanMessageActivity,
                            DongTaiDetailActivity::class.java
                        ).putExtra("dynamicId", item.dynamicOrTopicId)
                    )
                }
            }
        }
    }
}
