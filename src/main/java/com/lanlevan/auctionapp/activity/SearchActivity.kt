/*
 * Search entry screen that keeps a newest-first history list, stored through CommonTools and shown
 * as flex-wrapped chips. Submitting from the keyboard and tapping a chip both go through
 * goToSearchResult, which sends type "3" to the topic search and any other type to
 * SearchResultActivity with the type passed on. onResume reloads the list from storage each time
 * the screen returns, so the stored history is what the user sees.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.flexbox.FlexboxLayoutManager
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.dtandhuati.SearchHuaTiActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity(){

    private val mDataList = ArrayList<String>()
    // Defaults to "1" when the launching intent has no type extra.
    private var type = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        tvCancel.clickDelay {
            finish()
        }

        type = intent.getStringExtra("type") ?: "1"

        // Clears the in-memory list and the stored history together, so onResume does not bring
        // the entries back.
        ivDelete.clickDelay {
            mDataList.clear()
            recyclerViewSearch.adapter?.notifyDataSetChanged()
            CommonTools.clearSearchHistory()
        }

        recyclerViewSearch.layoutManager = FlexboxLayoutManager(this)
        recyclerViewSearch.adapter = MyAdapter(mDataList)

        // Empty input shows a toast and consumes the action; a non-empty query is put at position
        // 0 both in memory and in storage before the result screen opens.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                val search = etSearch.text.toString()
                if(search.isEmpty()){
                    CommonTools.toastShort("请输入您要搜索的内容！")
                    return@setOnEditorActionListener true
                }
                if(KeyboardUtils.isSoftInputVisible(this)){//弹出键盘
                    KeyboardUtils.hideSoftInput(this)//隐藏键盘
                }
                mDataList.add(0, search)
                CommonTools.addSearchHistory(search)
                recyclerViewSearch.adapter?.notifyItemInserted(0)

                goToSearchResult(search)
                // After a search the action is reported as not handled, while any other editor
                // action is reported as handled.
                return@setOnEditorActionListener false
            }
            return@setOnEditorActionListener true
        }

    }


    override fun onResume() {
        super.onResume()
        mDataList.clear()
        mDataList.addAll(CommonTools.getSearchHistoryList())
        recyclerViewSearch.adapter?.notifyDataSetChanged()
    }



    fun goToSearchResult(search: String){
        if(this.type == "3"){
            this.startActivity(Intent(this, SearchHuaTiActivity::class.java).putExtra("search", search))
        }else{
            this.startActivity(Intent(this, SearchResultActivity::class.java).putExtra("search", search).putExtra("type", this.type))
        }
    }

    // Each history string becomes a chip whose tap reruns that search with the activity's current
    // type.
    inner class MyAdapter (data: ArrayList<String>): BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_search, data) {
        override fun convert(helper: BaseViewHolder, item: String) {
            val tvText = helper.getView<TextView>(R.id.tvText)
            tvText.text = item

            tvText.clickDelay {
                goToSearchResult(item)
            }
        }
    }

}
