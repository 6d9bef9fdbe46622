/*
 * Shows topic search results in a list whose rows are supplied from outside through updateList,
 * without loading anything itself. initData attaches PaiMaiAdapter to mDataList, and each later
 * updateList call edits that same list and redraws. Tapping a row opens the topic's detail page,
 * or the login screen for a user who is not logged in.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.SimpleItemAnimator

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.dtandhuati.HuaTiDetailActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.fragment_search_paimai.*

/**
 * 搜索 话题
 */
class SearchOfHuaTiFragment : BaseFragment() {

    // The adapter reads this same list, so it is only changed in place and never reassigned.
    private val mDataList = ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>()

    // Must not run before initData, because reading the lateinit myRvAdapter earlier throws.
    // Example: updateList(true, page1) followed by updateList(list = page2) leaves page1's rows
    // followed by page2's.
    fun updateList(
        replace: Boolean = false,
        list: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>
    ) {
        // true replaces the list; false, the default, appends to it.
        if (replace) mDataList.clear()
        mDataList.addAll(list)
        myRvAdapter.notifyDataSetChanged()
    }

    private lateinit var myRvAdapter: PaiMaiAdapter
    override fun initView() = R.layout.fragment_search_paimai
    override fun initData() {
        (recyclerViewSearch.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        myRvAdapter = PaiMaiAdapter(mDataList)
        recyclerViewSearch.adapter = myRvAdapter
    }

    inner class PaiMaiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_shouye_huati,
            data
        ) {

        override fun convert(helper: BaseViewHolder, item: HuaTiOrDongTaiListM.DataBean.RowBean) {
            // A null or empty picture loads an empty URL; otherwise the first comma-separated
            // entry is used.
            val urlStr = if (item.picture.isNullOrEmpty()) "" else (item.picture
                ?: "").split(",")[0]
            CommonTools.showGlideRoundedImage(requireContext(), urlStr, helper.getView(R.id.ivImage))
            helper.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvContent, item.content)
                .setText(R.id.tvUserNum, "${item.commentNum}人参与")

            // Logged-out users are sent to the login screen; otherwise the detail page receives
            // the topic id as topicId.
            helper.getView<View>(R.id.llAll).clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                    return@clickDelay
                }
                startActivity(
                    Intent(requireContext(), HuaTiDetailActivity::class.java).putExtra(
                        "topicId",
                        item.id
                    )
                )
            }
        }
    }
}
