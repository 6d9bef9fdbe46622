/*
 * Runs a paged search for the query and type passed in and feeds each page to two tabs, one for
 * the goods list and one for the topic list. A new query from the text box and pull-to-refresh
 * reset pageNo to 1, load-more increments it, and every path ends in homeSearch, which sends the
 * request on the IO thread and handles the reply on the main thread. initViewPager must fill the
 * fragment list before the first request, because the reply handler relies on index 0 being the
 * goods tab and index 1 the topic tab.
 */
package com.lanlevan.auctionapp.activity

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.KeyboardUtils
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.SearchResultM
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.fragment.SearchOfHuaTiFragment
import com.lanlevan.auctionapp.fragment.SearchOfPaiMaiFragment
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_search_result.*
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.HashMap

/**
 * 搜索结果界面
 */
class SearchResultActivity : BaseActivity(){

    val fragments: ArrayList<Fragment> = ArrayList()    //Fragment集合
    private var name: String = ""
    private var type: String = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        tvCancel.clickDelay {
            finish()
        }

        name = intent.getStringExtra("search") ?: ""
        type = intent.getStringExtra("type") ?: "1"

        initViewPager()

        etSearch.setText(name)
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                name = etSearch.text.toString()
                if(KeyboardUtils.isSoftInputVisible(this)){//弹出键盘
                    KeyboardUtils.hideSoftInput(this)//隐藏键盘
                }
                CommonTools.addSearchHistory(name)
                // Resetting to page 1 makes the reply handler pass true as the first updateList
                // argument.
                pageNo = 1
                homeSearch()
                return@setOnEditorActionListener false
            }
            return@setOnEditorActionListener true
        }

        smartRefreshLayout.setOnRefreshLoadMoreListener(object: OnRefreshLoadMoreListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The spinner closes after a fixed 400 ms, not when the reply arrives, so it can
                // stop before the data shows.
                refreshLayout.finishRefresh(400)
                pageNo = 1
                homeSearch()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // Moving from page 1 to 2 requests the next 10 results and makes updateList
                // receive false for its first argument.
                pageNo++
                homeSearch()
            }
        })

        homeSearch()
    }

    /**
     * Sends type, query, pageNum and a fixed pageSize of 10; the body is parsed with Gson only
     * after CommonTools.parsingReturnData reports success, and request errors are only printed.
     */
    private fun homeSearch(){
        val map = HashMap<String, Any>()
        map["type"] = this.type
        map["name"] = name
        map["pageNum"] = pageNo
        map["pageSize"] = 10

        mCompositeSubscription!!.add(retrofitService!!.homeSearch(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        var dataStr = data.string()

                        CommonTools.parsingReturnData(dataStr, object : CommonTools.OnParsingReturnListener{
                            override fun onParsingSuccess() {
                                var returnData: SearchResultM = Gson().fromJson(dataStr, SearchResultM::class.java)
                                // A null data block leaves both tabs unchanged; pageNo == 1 is
                                // read when the reply arrives, not when the request was sent.
                                if(returnData.data != null){
                                    (fragments[0] as SearchOfPaiMaiFragment).updateList(pageNo == 1, returnData.data!!.goodsList)
                                    (fragments[1] as SearchOfHuaTiFragment).updateList(pageNo == 1, returnData.data!!.topicList)
                                }
                            }
                        })
                    }

                }))

    }



    private fun initViewPager(){
        fragments.add(SearchOfPaiMaiFragment())
        fragments.add(SearchOfHuaTiFragment())

        viewPagerSearch.adapter = TabViewPagerAdapter(supportFragmentManager, fragments, listOf("拍卖", "话题"))

        tabLayout.setViewPager(viewPagerSearch)
        // With a limit of 2, both pages stay retained while either one is shown.
        viewPagerSearch.offscreenPageLimit = 2
    }

}
