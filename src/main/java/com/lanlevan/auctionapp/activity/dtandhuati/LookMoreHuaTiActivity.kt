/*
 * Shows a paged list of topics that the user can pull to reload or push to extend. Each gesture
 * sets the inherited pageNo and calls listTopic, which sends pageNum and pageSize, parses the
 * reply and either replaces or extends mHuaTiList. The adapter is built on that same list, so the
 * network callback only changes the list and asks the adapter to redraw. Tapping a row opens the
 * topic detail screen for a logged-in user and the password login screen otherwise.
 */
package com.lanlevan.auctionapp.activity.dtandhuati

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_look_more_hua_ti.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * "更多"话题
 */
class LookMoreHuaTiActivity : BaseActivity() {

    val mHuaTiList = ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_look_more_hua_ti)
        initViews()
    }

    private fun initViews() {
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.setText("更多话题")
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The indicator closes after a fixed 400 ms delay, not when the request finishes.
                refreshLayout.finishRefresh(400)
                pageNo = 1
                listTopic()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // The page number is bumped before the request, and put back if it fails. With
                // pageSize 10, page 3 asks for rows 21–30.
                pageNo += 1
                listTopic()
            }
        })
        // The adapter is given this very list instance, which is why listTopic can add rows and
        // call notifyDataSetChanged without passing any data to the adapter.
        recyclerView.adapter = HuaTiAdapter(mHuaTiList)
        listTopic()
    }


    /**
     * 话题列表
     */
    private fun listTopic() {
        val map = hashMapOf<String, Any>()
        map.put("pageNum", pageNo)
        map.put("pageSize", 10)
        mCompositeSubscription!!.add(retrofitService!!.listTopic(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // A failed load-more from page 2 to 3 drops back to 2, so the next pull asks
                    // for page 3 again; a failed refresh stays at 1.
                    if (pageNo > 1) pageNo--
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so its text is kept in s and reused for both
                    // the success check and the Gson parse.
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val entity = Gson().fromJson(s, HuaTiOrDongTaiListM::class.java)
                            entity.data?.let {
                                // pageNo is read when the reply arrives: page 1 replaces the
                                // contents, and any higher page is appended after the rows already
                                // shown.
                                if (pageNo == 1) {
                                    mHuaTiList.clear()
                                }
                                mHuaTiList.addAll(it.rows)
                                recyclerView.adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }

            }))

    }

    inner class HuaTiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_search_huati, data
        ) {
        override fun convert(holder: BaseViewHolder, item: HuaTiOrDongTaiListM.DataBean.RowBean) {
            // picture may hold several addresses separated by commas, and only the first is shown:
            // "a.jpg,b.jpg" gives "a.jpg". A null or empty value passes an empty string to the
            // image loader.
            val url = if (item.picture.isNullOrEmpty()) "" else item.picture!!.split(",")[0]
            CommonTools.showGlideRoundedImage(this@LookMoreHuaTiActivity, url, holder.getView(R.id.ivPic))
            holder.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvDec, item.content)
                .setText(R.id.tvCount, "${item.commentNum}人参与")
            holder.getView<View>(R.id.llAll).clickDelay {
                // Only a logged-in user reaches the detail screen, which gets the row's id under
                // the "topicId" extra; anyone else is sent to login without it.
                if (Constans.isLogin()) {
                    startActivity(
                        Intent(
                            this@LookMoreHuaTiActivity,
                            HuaTiDetailActivity::class.java
                        ).putExtra("topicId", item.id)
                    )
                } else {
                    startActivity(
                        Intent(
                            this@LookMoreHuaTiActivity,
                            LoginByPassActivity::class.java
                        )
                    )
                }
            }
        }
    }
}
