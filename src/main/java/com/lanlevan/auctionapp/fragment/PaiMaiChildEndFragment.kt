/*
 * Shows a paged list of goods from the listGoods service with the fixed type "3" and status 17,
 * filtered by brand and the newBid flag and optionally sorted by price or browse count. The host
 * changes these filters through refresh, which resets to page 1 and reloads. Pull-to-refresh and
 * load-more share the same pageNo and the same listGoods call. A reply replaces the list for page
 * 1 and is appended for any later page. Tapping a row opens ChangCiGoodsListActivity for that row.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.ChangCiGoodsListActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PaiMaiChildEndFragment : BaseFragment() {

    private var orderByBrowseNum = 0 //0不进行排序，1升序，2降序
    private var orderByPrice = 0 //0不进行排序，1升序，2降序
    private var brand = ""
    private var newBid = false
    val mDataList : ArrayList<PaiMaiListM.DataBean.RowBean> = ArrayList()
    private lateinit var myRvAdapter : PaiMaiAdapter

    /**
     * Stores all four filters before resetting the page, so the request that follows uses them and
     * its reply replaces the current rows.
     */
    fun refresh(orderByBrowseNum: Int, orderByPrice: Int, brand: String,newBid: Boolean) {
        this.orderByBrowseNum = orderByBrowseNum
        this.orderByPrice = orderByPrice
        this.brand = brand
        this.newBid = newBid
        pageNo = 1
        listGoods()
    }

    override fun initData() {
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator)
            .supportsChangeAnimations = false

        myRvAdapter = PaiMaiAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter
        // Advances pageNo before requesting; if the request fails, onError steps it back.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            it.finishLoadMore(400)
            pageNo++
            listGoods()
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            it.finishRefresh(400)
            pageNo = 1
            listGoods()
        }
        listGoods()
    }


    private fun listGoods() {
        val map = HashMap<String, Any>()
        map["type"] = "3"
        map["status"] = 17
        map["newBid"] = newBid
        // Sort codes turn into a boolean, or the key is left out. For example, orderByPrice 1
        // sends true, 2 sends false and 0 omits the key.
        if (orderByPrice != 0) map["orderByPrice"] = orderByPrice == 1
        if (orderByBrowseNum != 0) map["orderByBrowseNum"] = orderByBrowseNum == 1
        // Brand is always sent, including the empty default when no brand has been set.
        map["brand"] = brand
        map["pageNum"] = pageNo
        map["userId"] = Constans.userId
        map["pageSize"] = 10
        mCompositeSubscription!!.add(retrofitService!!.listGoods(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :
                Observer<ResponseBody> {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // Same rollback as the load-more step: a failed later page can be requested
                    // again, and page 1 stays at 1.
                    if (pageNo > 1) pageNo--

                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val data = Gson().fromJson(s, PaiMaiListM::class.java).data
                            // Page 1 replaces the rows and later pages append; a null data or rows
                            // leaves the list as it is, apart from the clear on page 1.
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
            R.layout.item_paimai_finish,
            data
        ) {

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            CommonTools.showGlideImage(
                requireContext(),
                item.picture.orEmpty().split(",")[0],
                holder.getView<ImageView>(R.id.imageView)
            )
            holder.setText(R.id.tvName, item.name)
                .setText(R.id.tvFinishTime, "结束时间:${item.endTime}")
                .setText(R.id.tvStartTime, "开始时间:${item.startTime}")


            holder.getView<View>(R.id.llAll).clickDelay {
                // Passes the row's name and id to the next screen; unlike the focus list, no login
                // check is made before opening it.
                startActivity(Intent(requireContext(), ChangCiGoodsListActivity::class.java)
                        .putExtra("goodsName",item.name).putExtra("id",item.id))

            }
        }

    }


    override fun initView(): Int {
        return R.layout.fragment_paimai_child_ing
    }

}
