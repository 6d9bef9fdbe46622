/*
 * Shows one user's posts (requested with type 1) in a pull-to-refresh list with load-more, and
 * lets each row be deleted, liked or unliked, opened in DongTaiDetailActivity or shared. mDataList
 * is the state every path shares: a page load clears or extends it, a delete removes a row, a like
 * edits a row in place, and each then notifies the adapter built from that list. Paging runs
 * through pageNo: onResume and refresh set it to 1 so the reply replaces the list, and load-more
 * raises it so the reply appends. Each request is subscribed on the io scheduler, handled on the
 * main thread and added to mCompositeSubscription, and CommonTools.parsingReturnData calls
 * onParsingSuccess, where the list changes.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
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
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.dialog.ShareDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UserDongTaiFragment : BaseFragment() {

    /**
     * The one list behind DongTaiAdapter; the fragment edits it and then calls the matching notify
     * method, so rows on screen follow its order.
     */
    private val mDataList = arrayListOf<HuaTiOrDongTaiListM.DataBean.RowBean>()

    /**
     * Returns the layout resource that holds the recyclerView and smartRefreshLayout ids looked up
     * in initData.
     */
    override fun initView(): Int {
        return R.layout.fragment_user_huati
    }

    /**
     * Only wires the adapter and listeners and starts no request; the first page is fetched from
     * onResume. requireView() needs the fragment's view to exist already.
     */
    override fun initData() {
        requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter =
            DongTaiAdapter(
                mDataList
            )
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // The spinner closes after a fixed 400 ms whatever the request returns.
                    refreshLayout.finishLoadMore(400)
                    // pageNo is advanced before the request and rolled back on error, not on an
                    // empty reply, so each further load-more after an empty page asks for the next
                    // page number.
                    pageNo++
                    listUserTopicOrDynamic()
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {
                    refreshLayout.finishRefresh(400)
                    // Resetting to page 1 makes onParsingSuccess clear the list before adding
                    // rows, so a refresh replaces the list rather than extending it.
                    pageNo = 1
                    listUserTopicOrDynamic()
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads page 1, so returning from the detail screen redraws the list with
        // fresh data.
        pageNo = 1
        listUserTopicOrDynamic()
    }

    private fun listUserTopicOrDynamic() {
        // Request parameters: pageNum comes from pageNo, which starts at 1, with ten rows per
        // page, so pageNo 3 asks for the third block of ten.
        val map = mutableMapOf<String, Any>()
        map["userId"] = Constans.userId
        map["type"] = 1
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        mCompositeSubscription!!.add(retrofitService!!.listUserTopicOrDynamic(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Rolls back the page raised by onLoadMore so the next load-more asks for the
                    // same page again; it never goes below 1.
                    if (pageNo > 1) pageNo--
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so the text is kept and given to both the
                    // parser and Gson.
                    val string = data.string()
                    CommonTools.parsingReturnData(
                        string,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val dataBean = Gson().fromJson(
                                    string,
                                    HuaTiOrDongTaiListM::class.java
                                ).data
                                // A null data field leaves the list unchanged. pageNo is read when
                                // the reply arrives, so it holds the latest value, not necessarily
                                // the page this request asked for.
                                if (dataBean != null) {
                                    if (pageNo == 1) {
                                        mDataList.clear()
                                    }
                                    mDataList.addAll(dataBean.rows)
                                    // The whole list is redrawn because it may have been cleared
                                    // and refilled, not just extended.
                                    requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                                }
                            }
                        })
                }

                override fun onCompleted() {
                }
            })
        )
    }

    /**
     * 删除话题或动态
     */
    fun deleteUserTopicOrDynamic(position: Int) {
        val map = mutableMapOf<String, Any>()
        // A null id is sent as an empty string; the same map is read again in the callback to find
        // the row.
        map["id"] = mDataList[position].id ?: ""
        map["type"] = 1
        mCompositeSubscription!!.add(retrofitService!!.deleteUserTopicOrDynamic(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val string = data.string()
                    CommonTools.parsingReturnData(
                        string,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The deleted post is found again by its id: rows may have shifted
                                // or a refresh replaced the list before the reply arrived.
                                val index = mDataList.indexOfFirst { it.id == map["id"] }
                                if (index >= 0) {
                                    mDataList.removeAt(index)
                                    // Only the removed row is animated out; later rows move up one
                                    // place, which is why the click handlers read layoutPosition
                                    // at tap time.
                                    requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter?.notifyItemRemoved(
                                        index
                                    )
                                }
                            }
                        })
                }

                override fun onCompleted() {
                }
            })
        )
    }

    /**
     * 添加或者取消点赞
     */
    fun addOrCancelLike(position: Int) {
        // The row object is captured here, so the callback edits that object even if its position
        // has changed by the time the reply arrives.
        val row = mDataList[position]
        val map = mutableMapOf<String, Any>()
        map["likedId"] = row.id ?: ""
        map["type"] = 2
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(retrofitService!!.addOrCancelLike(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val string = data.string()
                    CommonTools.parsingReturnData(
                        string,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The local flag is flipped only after the server reports success,
                                // so the like count changes by exactly one per confirmed toggle:
                                // likeNum 5 with isLike 0 becomes 6 with isLike 1. The row liked
                                // is the one tapped, redrawn where it is now, if a refresh has not
                                // replaced it.
                                if (row.isLike == 0) {
                                    row.isLike = 1
                                    row.likeNum += 1
                                } else {
                                    row.isLike = 0
                                    row.likeNum -= 1
                                }
                                val index = mDataList.indexOf(row)
                                if (index >= 0) requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(
                                    index
                                )
                            }
                        })
                }

                override fun onCompleted() {
                }
            })
        )
    }

    /**
     * Inner class, so it can call the fragment's delete and like methods, requireContext,
     * resources and startActivity. Binds each RowBean to item_shouye_dongtai.
     */
    inner class DongTaiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_shouye_dongtai,
            data
        ) {

        /**
         * Runs on every bind, so the click listeners, like icon and nested image grid are set
         * again each time a holder is reused.
         */
        override fun convert(holder: BaseViewHolder, item: HuaTiOrDongTaiListM.DataBean.RowBean) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item.avatar,
                holder.getView(R.id.riUserImage)
            )
            holder
                .setVisible(R.id.tvDelete, true)
                .setText(R.id.tvUserName, item.nickName)
                .setText(R.id.tvDongTaiTime, item.createTime)
                .setText(R.id.tvDongTaiContent, item.content)
                .setText(R.id.tvPinglunNumber, item.commentNum.toString())
                .setText(R.id.tvDianzanNumber, item.likeNum.toString())

            // layoutPosition is read when the tap happens, not when the row is bound, so after an
            // earlier removal the tap still points at the row now shown.
            clickDelay(holder.getView(R.id.tvDelete)) {
                deleteUserTopicOrDynamic(holder.layoutPosition)
            }

            // The item captured at bind time supplies the id sent to the detail screen as
            // "dynamicId".
            clickDelay(holder.getView(R.id.llAll)) {
                startActivity(
                    Intent(
                        requireContext(),
                        DongTaiDetailActivity::class.java
                    ).putExtra("dynamicId", item.id)
                )
            }

            val recyclerView = holder.getView<RecyclerView>(R.id.recyclerView)
            val tvDianzanNumber = holder.getView<TextView>(R.id.tvDianzanNumber)
            // An isLike of 0 shows the plain icon and any other value shows the selected one;
            // addOrCancelLike triggers a rebind of the row with notifyItemChanged after each
            // toggle.
            if (item.isLike == 0) {
                tvDianzanNumber.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                    null,
                    null,
                    null
                )
            } else {
                tvDianzanNumber.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                    null,
                    null,
                    null
                )
            }

            clickDelay(tvDianzanNumber) {
                addOrCancelLike(holder.layoutPosition)
            }

            // picture is a comma-separated list; a null value is treated as empty text, which
            // split turns into a list holding one empty string, so the grid still gets one cell.
            val imageList = arrayListOf<String>()
            for (e in (item.picture ?: "").split(",")) {
                imageList.add(e)
            }
            // A new three-column grid and adapter are set on each bind: five images fill one row
            // of three and a second row of two.
            recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
            recyclerView.adapter = DongTaiImageAdapter(imageList)

            clickDelay(holder.getView(R.id.tvFenXiang)) {
                // A new ShareDialog is shown on each tap, and none of the row's data is passed to
                // it.
                ShareDialog(requireContext()).show()
            }
        }

    }

    /**
     * Loads each image string into riImage with the same rounded-image helper used for avatars.
     */
    inner class DongTaiImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_dongtai_image, data) {
        override fun convert(holder: BaseViewHolder, item: String) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item,
                holder.getView(R.id.riImage)
            )
        }

    }
}
