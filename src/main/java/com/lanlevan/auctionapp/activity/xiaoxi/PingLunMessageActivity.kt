/*
 * Lists comment messages addressed to the current user as a paged feed. onCreate attaches
 * MyAdapter to mDataList once. A refresh resets pageNo to 1 and a load-more advances it, and both
 * then call listUserMessage with type 2 and a page size of 10. On the main thread, the response
 * handler clears mDataList only when pageNo is 1, appends the returned rows and notifies the
 * adapter, which keeps the list in step with pageNo. Tapping a row opens the topic or dynamic
 * detail screen, chosen by the row's type2.
 */
package com.lanlevan.auctionapp.activity.xiaoxi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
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
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PingLunMessageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ping_lun_message)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }

        findViewById<TextView>(R.id.tv_title_title).text = "评论"



        findViewById<RecyclerView>(R.id.recyclerViewXiaoXi).adapter = MyAdapter(mDataList)

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Both spinners close after a fixed 400 ms, not when the request finishes, so they
                // stop regardless of the network result.
                refreshLayout.finishLoadMore(400)
                // pageNo is advanced before the request and rolled back on error (not on an empty
                // page), so a failed load-more asks for that page again on the next attempt.
                pageNo++

                listUserMessage()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshLayout.finishRefresh(400)
                // Resetting to 1 makes the response handler replace the list instead of appending
                // to it.
                pageNo = 1
                listUserMessage()
            }

        })

        // The first load follows the refresh path but shows no spinner.
        pageNo = 1
        listUserMessage()
    }

    private fun listUserMessage(){
        val map = mutableMapOf<String, Any>()
        map["userId"] = Constans.userId
        // The first page is 1, matching the values set on refresh and initial load.
        map["type"] = 2
        map["pageNum"] = pageNo
        map["pageSize"] = 10

        mCompositeSubscription!!.add(
                retrofitService!!.listUserMessage(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody>{
                            // Left empty because the spinners are closed on a timer in the
                            // listener.
                            override fun onCompleted() {

                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                // The guard keeps pageNo at 1 or above, so a failed first page
                                // stays on page 1.
                                if (pageNo > 1) pageNo--
                            }

                            override fun onNext(t: ResponseBody) {
                                val data = t.string()
                                CommonTools.parsingReturnData(data, object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {
                                        val bean = Gson().fromJson(data,XiaoXiListM::class.java)

                                        // Clearing happens only after a successful parse, so a
                                        // failed refresh leaves the old rows visible.
                                        if (pageNo == 1){
                                            mDataList.clear()
                                        }

                                        // If data is missing, nothing is appended but the adapter
                                        // is still notified, so the list stays as it was.
                                        if (bean.data != null){
                                            mDataList.addAll(bean.data.rows)
                                        }

                                        // Looked up by id each time. The adapter is the MyAdapter
                                        // set in onCreate, which shares mDataList, so this notify
                                        // redraws the rows just changed.
                                        findViewById<RecyclerView>(R.id.recyclerViewXiaoXi).adapter?.notifyDataSetChanged()
                                    }
                                })
                            }

                        })
        )
    }

    /**
     * Shared by the adapter and the response handler. It is a property initializer, so it is
     * created with the activity, before onCreate runs.
     */
    val mDataList = ArrayList<XiaoXiListM.DataBean.RowBean>()

    /**
     * Declared inner so convert can start activities and pass the activity to Glide as its
     * context.
     */
    inner class MyAdapter(data:ArrayList<XiaoXiListM.DataBean.RowBean>): BaseQuickAdapter<XiaoXiListM.DataBean.RowBean , BaseViewHolder>(R.layout.item_xiaoxi_pinlun, data){
        override fun convert(holder: BaseViewHolder, item: XiaoXiListM.DataBean.RowBean) {

            // If duiXiang is null, its content shows as empty text. createTime is displayed
            // through toString.
            holder.setText(R.id.tvName,item.nickName)
                    .setText(R.id.tvContent,item.content)
                    .setText(R.id.tvPinLunContent,item.duiXiang?.content ?: "")
                    .setText(R.id.tvTime,item.createTime.toString())
                    .setText(R.id.tvTitle,"评论了我的帖子")
                    .setText(R.id.tvTime,item.createTime.toString())

            // The avatar and the commented object's picture may each hold several comma-separated
            // URLs. Only the first is shown, and a null becomes an empty URL.
            CommonTools.showGlideRoundedImage(this@PingLunMessageActivity,(item.avatar ?: "").split(",")[0],holder.getView(R.id.ivHead))

            CommonTools.showGlideRoundedImage(this@PingLunMessageActivity,(item.duiXiang?.picture ?: "").split(",")[0],holder.getView(R.id.ivGoods))

            holder.getView<View>(R.id.llAll).clickDelay {
                // A type2 of 1 opens the topic detail under "topicId". Any other value opens the
                // dynamic detail under "dynamicId". Both carry the same dynamicOrTopicId.
                if (item.type2 == 1){
                    startActivity(Intent(this@PingLunMessageActivity,HuaTiDetailActivity::class.java).putExtra("topicId",item.dynamicOrTopicId))
                }else{
                    startActivity(Intent(this@PingLunMessageActivity,DongTaiDetailActivity::class.java).putExtra("dynamicId",item.dynamicOrTopicId))
                }
            }

        }

    }
}
