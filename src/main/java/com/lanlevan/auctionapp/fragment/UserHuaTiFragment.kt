/*
 * Lists the current user's topics (type 2) in a swipeable list, ten per page, with
 * pull-to-refresh, load-more and a swipe-to-delete menu. initData wires the swipe menu, an adapter
 * over mDataList and the refresh listener. onResume and a refresh reset pageNo to 1 before calling
 * listUserTopicOrDynamic, whose reply replaces the list on page 1 and appends on later pages. A
 * swipe delete sends the row's id and removes the row only after the server reports success.
 * pageNo is shared between the callers, which set it, and the reply handlers, which read or roll
 * it back.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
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
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView

import java.util.ArrayList

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UserHuaTiFragment : BaseFragment() {

    /**
     * The adapter is built on this same list instance, so changing it and then calling a notify
     * method is how the screen updates; it must not be reassigned.
     */
    private val mDataList = arrayListOf<HuaTiOrDongTaiListM.DataBean.RowBean>()

    override fun initData() {

        // Gives every row one right-side delete item whose size comes from the h100 dimension in
        // pixels, filling the row's height.
        val mSwipeMenuCreator = SwipeMenuCreator { leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int ->
            val deleteWidth = resources.getDimensionPixelSize(R.dimen.h100)
            val deleteItem = SwipeMenuItem(requireContext()).setTextColor(Color.WHITE)
                .setBackgroundColorResource(R.color.color_252528).setText("  删除  ")
                .setTextSize(17).setWeight(deleteWidth).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            rightMenu!!.addMenuItem(deleteItem)
        }
        requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuCreator(mSwipeMenuCreator)

        // The menu is closed first, then the swiped position is used directly as an index into
        // mDataList.
        requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).setSwipeMenuItemClickListener { swipeMenuBridge: SwipeMenuBridge ->
            swipeMenuBridge.closeMenu()
            deleteUserTopicOrDynamic(swipeMenuBridge.adapterPosition)
        }

        requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter = HuaTiAdapter(mDataList)

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The spinner stops after 400 ms whatever the request does, so it never waits on
                // the reply.
                refreshLayout.finishLoadMore(400)
                // The page number advances before the reply, and a failed load takes it back, so
                // the next load asks for the same page again.
                pageNo++
                listUserTopicOrDynamic()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                // As with load-more, the refresh spinner is dismissed on a timer rather than by
                // the reply.
                refreshLayout.finishRefresh(400)
                pageNo = 1
                listUserTopicOrDynamic()
            }
        })
    }

    /**
     * Reloading page 1 on every resume makes changes made elsewhere, such as on the detail screen,
     * show when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        pageNo = 1
        listUserTopicOrDynamic()
    }

    private fun listUserTopicOrDynamic() {
        val hashMap = hashMapOf<String, Any>()
        hashMap["userId"] = Constans.userId
        // Type 2 matches the type sent by the delete call, and pageSize 10 sets how many rows each
        // pageNo step fetches.
        hashMap["type"] = 2
        hashMap["pageNum"] = pageNo
        hashMap["pageSize"] = 10
        // The request runs on the io thread and its result is handled on the main thread; the
        // subscription is held in mCompositeSubscription.
        mCompositeSubscription!!.add(retrofitService!!.listUserTopicOrDynamic(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {

                    }

                    // A failed request leaves the list as it was and takes back a load-more's page
                    // number.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body can be read only once, so its text is kept for both the status
                        // check and the Gson parse.
                        val responseInfo = data.string()
                        // Only the success callback is handled, so a reply that fails the status
                        // check changes nothing.
                        CommonTools.parsingReturnData(responseInfo, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val bean = Gson().fromJson(responseInfo, HuaTiOrDongTaiListM::class.java)
                                if (bean.data != null) {
                                    // Page 1 replaces the list, later pages append: with 20 rows
                                    // shown, page 3 adds rows 21 to 30 after them.
                                    if (pageNo == 1) mDataList.clear()
                                    mDataList.addAll(bean.data.rows)

                                    // A full refresh is used because the list may have been
                                    // cleared and refilled.
                                    requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                                }
                            }

                        })
                    }

                }))
    }

    ///事件删除
    private fun deleteUserTopicOrDynamic(position: Int) {
        val hashMap = hashMapOf<String, Any>()
        // A null id is sent as an empty string, and the success handler searches for that same
        // value.
        hashMap["id"] = mDataList[position].id ?: ""
        hashMap["type"] = 2
        mCompositeSubscription!!.add(retrofitService!!.deleteUserTopicOrDynamic(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        object : Observer<ResponseBody> {
                            override fun onCompleted() {
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                            }

                            override fun onNext(data: ResponseBody) {
                                val responseInfo = data.string()
                                CommonTools.parsingReturnData(responseInfo, object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {
                                        // The deleted topic is found again by its id: a refresh or
                                        // load may have reshaped mDataList before this reply.
                                        val index = mDataList.indexOfFirst { it.id == hashMap["id"] }
                                        if (index >= 0) {
                                            mDataList.removeAt(index)
                                            requireView().findViewById<SwipeMenuRecyclerView>(R.id.recyclerView).adapter?.notifyItemRemoved(index)
                                        }
                                    }
                                })
                            }
                        }))

    }

    /**
     * Supplies the layout that BaseFragment inflates for this fragment.
     */
    override fun initView() = R.layout.fragment_user_huati
    inner class HuaTiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) : BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_user_huati, data) {
        override fun convert(holder: BaseViewHolder, item: HuaTiOrDongTaiListM.DataBean.RowBean) {
            val picurl = item.picture
            // The picture field holds comma-separated URLs and only the first is shown:
            // "a.jpg,b.jpg" gives "a.jpg", while null or empty gives "".
            val picImg = if (picurl.isNullOrEmpty()) "" else picurl.split(",")[0]
            CommonTools.showGlideRoundedImage(requireContext(), picImg, holder.getView(R.id.imgHuaTi))
            // The comment count is shown with the suffix 人参与, for example "5人参与".
            holder.setText(R.id.tvTitle, item.title).setText(R.id.tvDN_Content, item.content).setText(R.id.tvDongTaiNum, item.commentNum.toString() + "人参与")
            // Tapping the row opens the topic detail, passing the row's id as topicId.
            holder.getView<LinearLayout>(R.id.llAll).clickDelay {
                startActivity(Intent(requireContext(), HuaTiDetailActivity::class.java).putExtra("topicId", item.id))
            }
        }

    }

}
