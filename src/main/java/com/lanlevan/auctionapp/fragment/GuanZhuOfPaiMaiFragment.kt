/*
 * Shows a paged list of auction rows that the listUserFocus service returns for the current user,
 * with pull-to-refresh and load-more. initData attaches the adapter to mDataList, wires both
 * gestures and loads the first page. listUserFocus builds its request from the shared pageNo, runs
 * it on an IO thread and, back on the main thread, either replaces the list (page 1) or appends to
 * it, then redraws. The adapter owns a countdown helper that onResume, onPause and onDestroyView
 * start, stop and release. Because myRvAdapter is lateinit, those lifecycle calls rely on initData
 * having run first.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RvCountDownHelper
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuanZhuOfPaiMaiFragment : BaseFragment() {

    /**
     * The same list object is handed to the adapter, so filling it here and notifying is all it
     * takes to update the screen.
     */
    val mDataList : ArrayList<PaiMaiListM.DataBean.RowBean> = ArrayList()
    private lateinit var myRvAdapter : PaiMaiAdapter

    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator)
            .supportsChangeAnimations = false

        myRvAdapter = PaiMaiAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The header closes after 400 ms whether or not the request has finished or
                // succeeded.
                refreshLayout.finishRefresh(400)
                // Going back to page 1 makes the reply clear the list before adding rows, so a
                // refresh replaces the data instead of appending to it.
                pageNo = 1
                listUserFocus()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // Page number moves forward before the request is sent, so listUserFocus reads
                // the new value.
                pageNo++
                listUserFocus()
            }
        })
        listUserFocus()
    }


    private fun listUserFocus() {
        val map = HashMap<String, Any>()
        map["type"] = 1
        map["userId"] = Constans.userId
        // pageNo is read at call time, so both gestures must set it before calling this method.
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        mCompositeSubscription!!.add(retrofitService!!.listUserFocus(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :
                Observer<ResponseBody> {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Undoes the load-more step, so the next load-more asks for the same page
                    // again; for example, a failed page 3 sets pageNo back to 2. Page 1 is never
                    // lowered.
                    if (pageNo > 1) pageNo--

                }

                override fun onNext(data: ResponseBody) {
                    // string() consumes the body, so it is read once here and the same text is
                    // passed to both the status check and Gson.
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val data = Gson().fromJson(s, PaiMaiListM::class.java).data
                            // On page 1 the list is cleared even when rows is null, which leaves
                            // it empty; later pages only append.
                            if (pageNo == 1) {
                                mDataList.clear()
                            }
                            data?.rows?.let {
                                mDataList.addAll(it)
                            }
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()


                        }
                    })


                }
            })
        )
    }

    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_paimai_of_guanzhu,
            data
        ) {

        /**
         * Built when the adapter is built, so the recycler view must already exist; initData
         * creates the adapter after the view is inflated.
         */
        var countDownHelper =
            RvCountDownHelper(this, requireView().findViewById(R.id.recyclerViewOrder))

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            val tvDaoJiShi = holder.getView<TextView>(R.id.tvEndTime)
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item.picture.orEmpty().split(",")[0],
                holder.getView<RoundedImageView>(R.id.imageView)
            )
            holder.setText(R.id.tvName, item.name)
                .setText(R.id.tvDaoJiShi, "￥：${item.userNewestBid}")
                .setText(R.id.tvQiPaiJia, "￥${item.currentPrice}")
            tvDaoJiShi.setText("结束时间:${item.endTime}")
            holder.getView<View>(R.id.llAll).clickDelay {
                // Signed-out users go to the password login screen; signed-in users open the
                // detail screen with the row's id as goodsId.
                if (!Constans.isLogin()){
                    startActivity(Intent(requireContext(), LoginByPassActivity::class.java))

                }else{
                    startActivity(Intent(requireContext(), GoodsDetailActivity::class.java).putExtra("goodsId",item.id))

                }
            }


        }

        fun destroy() {
            countDownHelper.destroy()
        }

        fun stopCountDown() {
            countDownHelper.stopCountDown()
        }

        fun startCountDown() {
            countDownHelper.startCountDown()
        }

    }

    override fun onPause() {
        super.onPause()
        // Stops the countdown while the page is not visible; onResume restarts it.
        myRvAdapter.stopCountDown()
    }

    override fun onResume() {
        super.onResume()
        myRvAdapter.startCountDown()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the helper together with the view, because the helper was built with this
        // view's recycler.
        myRvAdapter.destroy()
    }

    override fun initView(): Int {
        return R.layout.fragment_guanzhu_paimai
    }

}
