/*
 * Searches topics by title and shows the results in pages. Nothing loads on open: the box is only
 * prefilled, and the first request comes from the keyboard search action or a pull gesture. Each
 * trigger sets the inherited pageNo and calls searchTopic, which sends the box's current text with
 * pageNum and pageSize and fills mHuaTiList, the list the adapter is built on. Tapping a result
 * opens its detail screen when the user is logged in and the login screen otherwise.
 */
package com.lanlevan.auctionapp.activity.dtandhuati

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils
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

import kotlinx.android.synthetic.main.activity_search_hua_ti.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 搜索话题
 */
class SearchHuaTiActivity : BaseActivity() {

    val mHuaTiList = ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_hua_ti)
        initViews()
    }

    private fun initViews() {
        tvCancel.clickDelay {
            finish()
        }
        // A missing "search" extra leaves the box empty instead of null.
        etSearch.setText(intent.getStringExtra("search") ?: "")
        etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var isNext = true
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {//软键盘搜索键
                    if (KeyboardUtils.isSoftInputVisible(this@SearchHuaTiActivity)) {
                        KeyboardUtils.hideSoftInput(this@SearchHuaTiActivity)
                    }
                    // The query is saved to history, and then pageNo is reset to 1 so the results
                    // replace the previous search's rows.
                    CommonTools.addSearchHistory(etSearch.text.toString())
                    pageNo = 1
                    searchTopic()
                    isNext = false
                }
                return isNext
            }

        })
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshLayout.finishRefresh(400)
                pageNo = 1
                searchTopic()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // With pageSize 10, going from page 1 to 2 asks for rows 11–20 of the same query.
                pageNo += 1
                searchTopic()
            }
        })
        recyclerView.adapter = HuaTiAdapter(mHuaTiList)
    }

    /**
     * 搜索话题
     */
    private fun searchTopic() {
        val map = hashMapOf<String, Any>()
        // The query is read at each call, so refresh and load-more search for whatever text is in
        // the box at that moment.
        map.put("title", etSearch.text.toString())
        map.put("pageNum", pageNo)
        map.put("pageSize", 10)
        // Network work runs on the IO scheduler and callbacks run on the main thread, so the list
        // and adapter are changed only on the UI thread.
        mCompositeSubscription!!.add(retrofitService!!.searchTopic(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    // Failures are only logged; pageNo keeps the value the caller set.
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so its text is held in s for both the
                    // success check and the Gson parse.
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val entity = Gson().fromJson(s, HuaTiOrDongTaiListM::class.java)
                            entity.data?.let {
                                // A reply for page 1 replaces the earlier results, and any higher
                                // page is added after them. The check reads pageNo when the reply
                                // arrives.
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
            // Only the first comma-separated entry of picture is loaded: "a.jpg,b.jpg" gives
            // "a.jpg". A null or empty value passes an empty string.
            val url = if (item.picture.isNullOrEmpty()) "" else item.picture!!.split(",")[0]
            CommonTools.showGlideRoundedImage(this@SearchHuaTiActivity, url, holder.getView(R.id.ivPic))
            holder.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvDec, item.content)
                .setText(R.id.tvCount, "${item.commentNum}人参与")
            holder.getView<View>(R.id.llAll).clickDelay {
                // Logged-in users get the detail screen with the row's id as "topicId"; others go
                // to the login screen.
                if (Constans.isLogin()) {
                    startActivity(
                        Intent(
                            this@SearchHuaTiActivity,
                            HuaTiDetailActivity::class.java
                        ).putExtra("topicId", item.id)
                    )
                } else {
                    startActivity(
                        Intent(
                            this@SearchHuaTiActivity,
                            LoginByPassActivity::class.java
                        )
                    )
                }
            }
        }
    }
}
