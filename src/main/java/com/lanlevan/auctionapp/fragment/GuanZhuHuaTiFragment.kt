/*
 * Shows a paged list, fetched from listUserFocus with type 2 for Constans.userId, in a recycler
 * view through HuaTiAdapter. onResume and pull-to-refresh set pageNo to 1 and reload, and page 1
 * replaces the list contents. Load-more advances pageNo and appends the rows it gets back.
 * mDataList is the one list shared by the adapter and both requests, so each change to it is
 * followed by an adapter notify. Tapping a row opens HuaTiDetailActivity, and a successful delete
 * request removes one row by its position.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.dtandhuati.HuaTiDetailActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuanZhuHuaTiFragment : BaseFragment() {

    override fun initView(): Int {
        return R.layout.fragment_user_huati
    }

    /**
     * This same list object is handed to HuaTiAdapter, so requests change it in place and then
     * notify the adapter; swapping in a new list would detach it from what is displayed.
     */
    private val mDataList = arrayListOf<HuaTiOrDongTaiListM.DataBean.RowBean>()

    /**
     * Only wires the adapter and the listener here; the first request is made by onResume.
     */
    override fun initData() {
        //设置adapter
        view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = HuaTiAdapter(mDataList)
        //刷新
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The spinner is closed after 400 ms whether or not the request has finished or
                // succeeded.
                refreshLayout.finishRefresh(400)
                pageNo = 1
                listUserTopicOrDynamic()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // The page counter is advanced before the request, and a failed request rolls it
                // back.
                pageNo++
                listUserTopicOrDynamic()
            }
        })
    }

    /**
     * Every resume, such as coming back from the detail screen, reloads page 1 and replaces the
     * list.
     */
    override fun onResume() {
        super.onResume()
        pageNo = 1
        listUserTopicOrDynamic()
    }

    //获取话题列表
    private fun listUserTopicOrDynamic() {
        // The request sends type 2, the current user id, the current pageNo and a page size of 10.
        val map = mutableMapOf<String, Any>()
        map["type"] = 2
        map["userId"] = Constans.userId
        map["pageNum"] = pageNo //页码
        map["pageSize"] = 10 //每页显示信息数目
        // The request runs on the io scheduler with callbacks on the main thread, so mDataList is
        // only changed on the main thread.
        mCompositeSubscription!!.add(
            retrofitService!!.listUserFocus(map).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Undoes the increment from onLoadMore so the next load-more asks for the same
                    // page again; for example, a failed page 3 sets pageNo back to 2. Page 1 is
                    // never decremented.
                    if (pageNo > 1) pageNo--
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so the string is kept and reused by both the
                    // parser and Gson.
                    val s: String = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        // Runs only when CommonTools judges the response successful; otherwise the
                        // list stays as it was.
                        override fun onParsingSuccess() {
                            val dataBean = Gson().fromJson(s, HuaTiOrDongTaiListM::class.java).data
                            if (dataBean != null) {
                                // Page 1 clears the old rows before adding, while later pages
                                // append. A null data field leaves the list untouched.
                                if (pageNo == 1) {
                                    mDataList.clear()
                                }
                                mDataList.addAll(dataBean.rows)
                                // A full refresh is used because the list may have been cleared
                                // and refilled in the same step.
                                view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }
            })
        )
    }

    //删除话题或动态
    private fun deleteUserTopicOrDynamic(position: Int) {
        // position must be a valid index into mDataList both when this is called and when the
        // response arrives, because the same index is used again for removeAt.
        val map = mutableMapOf<String, Any>()
        // A null id is sent as an empty string.
        map["id"] = mDataList[position].id ?: ""
        map["type"] = 2
        mCompositeSubscription!!.add(
            retrofitService!!.deleteUserTopicOrDynamic(map).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s: String = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The row is removed only after the server reports success, and
                            // notifyItemRemoved redraws just that position.
                            mDataList.removeAt(position)
                            view!!.findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter?.notifyItemRemoved(position)
                        }
                    })
                }
            })
        )
    }

    /**
     * Declared inner so it can call the fragment's requireContext and startActivity.
     */
    inner class HuaTiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) : BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_user_huati, data) {

        override fun convert(holder: BaseViewHolder, item: HuaTiOrDongTaiListM.DataBean.RowBean) {
            // Loads only the first comma-separated entry of picture, or an empty string when
            // picture is null or empty; for example, "a.jpg,b.jpg" loads "a.jpg".
            CommonTools.showGlideRoundedImage(requireContext(), if (item.picture.isNullOrEmpty()) "" else item.picture?.split(",")?.get(0) ?: "", holder.getView(R.id.ivBg))
            holder.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvContent, item.content)
                .setText(R.id.tvNum, item.commentNum.toString() + "人参与")

            // The click goes through clickDelay and passes the row id as the "topicId" extra.
            holder.getView<LinearLayout>((R.id.llAll)).clickDelay {
                startActivity(Intent(requireContext(), HuaTiDetailActivity::class.java)
                    .putExtra("topicId", item.id))
            }
        }

    }
}
