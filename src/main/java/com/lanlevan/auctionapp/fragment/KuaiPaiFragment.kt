/*
 * Shows the paged list of fast auctions with a carousel banner and a live end-time countdown on
 * each row, and opens search, login or goods detail from it. initData wires the views, then starts
 * the first list request and the banner request. Sort and filter taps, pull-to-refresh and
 * load-more all change the shared newBid, orderByPrice, orderByBrowseNum and pageNo state and then
 * call listFastAuction. That call sends the state to the server and merges the returned rows into
 * mDataList, which PaiMaiAdapter draws. The fragment's pause, resume and destroy-view callbacks
 * start, stop and release the adapter's countdown helper.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.TimeUtils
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
import com.lanlevan.auctionapp.activity.SearchActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.BannerListM
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.RvCountDownHelper
import com.lanlevan.auctionapp.view.clickDelay
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoader

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// 快拍
class KuaiPaiFragment : BaseFragment() {
    private var newBid = false//是否最新出价
    /**
     * Three states cycled by the heat tab: 0 leaves the key out of the request, 1 sends
     * orderByBrowseNum=true, 2 sends false.
     */
    private var orderByBrowseNum: Int = 0//是否浏览热度降序
    /**
     * Same three-state scheme as orderByBrowseNum, for the price tab; the two tabs reset each
     * other, so at most one is non-zero after a tap.
     */
    private var orderByPrice: Int = 0//是否价格降序
    /**
     * Assigned in initData; onPause, onResume and onDestroyView dereference it, so they must not
     * run before initData has built it.
     */
    private lateinit var myRvAdapter: PaiMaiAdapter

    /**
     * Backing rows for the adapter; only listFastAuction changes it, clearing it for page 1 and
     * appending otherwise.
     */
    internal val mDataList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    internal val mBannerList = ArrayList<BannerListM.DataBean>()
    /**
     * Supplies the layout resource that the base class inflates; every findViewById below relies
     * on ids from this layout.
     */
    override fun initView(): Int {
        return R.layout.fragment_kuai_pai
    }

    /**
     * Runs after the view exists (requireView is used throughout); it builds the adapter before
     * the refresh listener and requests so that replies always find an adapter to notify.
     */
    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvSearch).clickDelay {
            startActivity(Intent(requireContext(), SearchActivity::class.java)
                    .putExtra("type", "2"))
        }
        //解决刷新的异常原因
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The adapter's constructor looks up recyclerViewOrder through requireView, so it can only
        // be built here, once the view is available.
        myRvAdapter = PaiMaiAdapter(mDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter = myRvAdapter

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The spinner is closed after a fixed 400 ms delay, whether or not the request has
                // returned by then.
                refreshLayout.finishRefresh(400)
                pageNo = 1
                listFastAuction()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // The page is advanced before the request and rolled back if the call fails, so
                // the next pull asks for that page again.
                pageNo += 1
                listFastAuction()
            }
        })
        initViewClick()
        listFastAuction()
        selectPmCarouselList()
    }

    private fun initBanner() {
        val myImageUrlList: ArrayList<String> = ArrayList()
        for (i in mBannerList.indices) {
            myImageUrlList.add(mBannerList[i].picture.toString())
        }
        // 3000 ms between slides; initBanner runs again on every banner reply and reapplies the
        // loader and the image list to the same Banner.
        requireView().findViewById<Banner>(R.id.banner).setDelayTime(3000)
        requireView().findViewById<Banner>(R.id.banner).setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                val url = path.toString()
                // The banner hands back the entries of myImageUrlList, so path is already the
                // picture string; both context and imageView are assumed non-null.
                CommonTools.showGlideImage(context!!, url, imageView!!)
            }
        }).setImages(myImageUrlList)
                .start()
    }

    private fun initViewClick() {
        requireView().findViewById<TextView>(R.id.tvMoRen).clickDelay {
            // tvMoRen only opens or closes the llChuJia drop-down; the list is reloaded by the two
            // choices inside it, not by this tap.
            if (requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility = View.VISIBLE
            }
        }
        // Choosing the default order marks this item, clears the other one, turns newBid off and
        // closes the drop-down; tvIsXinJia below is the mirror case with newBid on.
        requireView().findViewById<TextView>(R.id.tvIsMoRen).clickDelay {
            requireView().findViewById<TextView>(R.id.tvIsMoRen).isSelected = true
            requireView().findViewById<TextView>(R.id.tvIsXinJia).isSelected = false
            requireView().findViewById<TextView>(R.id.tvIsMoRen).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_duigou), null)
            requireView().findViewById<TextView>(R.id.tvIsXinJia).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            requireView().findViewById<TextView>(R.id.tvMoRen).text = "默认"
            newBid = false
            requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility = View.GONE
            // A changed filter restarts at page 1, so the reply replaces the list instead of
            // appending to the old result.
            pageNo = 1
            listFastAuction()
        }
        requireView().findViewById<TextView>(R.id.tvIsXinJia).clickDelay {
            requireView().findViewById<TextView>(R.id.tvIsMoRen).isSelected = false
            requireView().findViewById<TextView>(R.id.tvIsXinJia).isSelected = true
            requireView().findViewById<TextView>(R.id.tvIsXinJia).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_duigou), null)
            requireView().findViewById<TextView>(R.id.tvIsMoRen).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            requireView().findViewById<TextView>(R.id.tvMoRen).text = "最新出价"
            newBid = true
            requireView().findViewById<LinearLayout>(R.id.llChuJia).visibility = View.GONE
            pageNo = 1
            listFastAuction()
        }
        // Each tap moves the heat sort one step, for example 0 to 1 (true sent), then 2 (false
        // sent), then back to 0 (key omitted).
        requireView().findViewById<TextView>(R.id.tvReDu).clickDelay {
            //浏览热度点击，依次切换 0 -> 1 -> 2 -> 0
            when (orderByBrowseNum) {
                0 -> {
                    orderByBrowseNum = 1
                }
                1 -> {
                    orderByBrowseNum = 2
                }
                2 -> {
                    orderByBrowseNum = 0
                }
            }
            // The price sort is switched off and its tab drawn as unselected, so the request never
            // carries both sort keys after a heat tap.
            orderByPrice = 0
            requireView().findViewById<TextView>(R.id.tvJiaGe).setTextColor(resources.getColor(R.color.color_333))
            requireView().findViewById<TextView>(R.id.tvJiaGe).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)
            updataTvReDu()
        }

        requireView().findViewById<TextView>(R.id.tvJiaGe).clickDelay {
            when (orderByPrice) {
                0 -> {
                    orderByPrice = 1
                }
                1 -> {
                    orderByPrice = 2
                }
                2 -> {
                    orderByPrice = 0
                }
            }
            // Mirror of the heat tab: a price tap clears the heat sort and its visuals before
            // updataTvPrice redraws price and reloads.
            orderByBrowseNum = 0
            requireView().findViewById<TextView>(R.id.tvReDu).setTextColor(resources.getColor(R.color.color_333))
            requireView().findViewById<TextView>(R.id.tvReDu).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)
            updataTvPrice()
        }
    }

    /**
     * Draws the heat tab for its current state (grey for 0, highlighted with one of two arrow
     * icons for 1 and 2) and then reloads from page 1.
     */
    private fun updataTvReDu() {
        when (orderByBrowseNum) {
            0 -> {
                requireView().findViewById<TextView>(R.id.tvReDu).setTextColor(resources.getColor(R.color.color_333))
                requireView().findViewById<TextView>(R.id.tvReDu).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.tvReDu).setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvReDu).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_xia), null)
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tvReDu).setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvReDu).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_shang), null)
            }
        }
        pageNo = 1
        listFastAuction()
    }

    /**
     * Same drawing and reload as updataTvReDu, applied to the price tab and orderByPrice.
     */
    private fun updataTvPrice() {
        when (orderByPrice) {
            0 -> {
                requireView().findViewById<TextView>(R.id.tvJiaGe).setTextColor(resources.getColor(R.color.color_333))
                requireView().findViewById<TextView>(R.id.tvJiaGe).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.tvJiaGe).setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvJiaGe).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_xia), null)
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tvJiaGe).setTextColor(resources.getColor(R.color.color_DDA76B))
                requireView().findViewById<TextView>(R.id.tvJiaGe).setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_shang), null)
            }
        }
        pageNo = 1
        listFastAuction()
    }

    //快拍列表
    private fun listFastAuction() {
        // The map is captured by the callbacks below, so the reply is matched against the page it
        // asked for even if pageNo has changed since.
        val map = HashMap<String, Any>()
        map["name"] = ""
        map["newBid"] = newBid//是否最新出价
        // orderByPrice 1 becomes true and 2 becomes false; 0 adds no key, so the server's own
        // order applies.
        if (orderByPrice != 0) map["orderByPrice"] = orderByPrice == 1//是否价格降序
        if (orderByBrowseNum != 0) map["orderByBrowseNum"] = orderByBrowseNum == 1//是否浏览热度降序
        map["pageNum"] = pageNo
        // Ten rows per page; pageNum 3 with this size asks for rows 21 to 30.
        map["pageSize"] = 10
        // Added to the base class's subscription set; the request runs on the IO scheduler and the
        // callbacks run on the main thread, where views can be touched.
        mCompositeSubscription!!.add(retrofitService!!.listFastAuction(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // Only a load-more moved pageNo past 1, so only that case is undone; a
                        // failed refresh or sort change stays on page 1.
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read to a string once, and that string is used both for the
                        // status check and for the Gson parse below.
                        val str = data.string()
                        CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val dataBean = Gson().fromJson(str, PaiMaiListM::class.java).data
                                // The list is cleared only when the reply is for the first page,
                                // so a load-more appends to the rows already shown while a refresh
                                // or a sort change replaces them.
                                if (map["pageNum"] == 1) mDataList.clear()
                                // A reply with no data or no rows leaves the list as it is after
                                // the possible clear, so an empty first page shows an empty list.
                                if (dataBean != null) {
                                    val rows = dataBean.rows
                                    if (rows != null) mDataList.addAll(rows)
                                }
                                // The whole list is redrawn, and each visible row's convert
                                // registers or removes its countdown position again.
                                this@KuaiPaiFragment.requireView().findViewById<RecyclerView>(R.id.recyclerViewOrder).adapter?.notifyDataSetChanged()
                            }
                        })
                    }
                })
        )
    }

    //根据类型查询轮播图
    private fun selectPmCarouselList() {
        val map = HashMap<String, Any>()
        // Type 3 selects which carousel set the server returns for this screen.
        map["type"] = 3
        mCompositeSubscription!!.add(retrofitService!!.selectPmCarouselList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val str = data.string()
                        CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val dataBean = Gson().fromJson(str, BannerListM::class.java).data
                                // The banner list is replaced, not appended, so a repeated reply
                                // never shows duplicate slides.
                                mBannerList.clear()
                                mBannerList.addAll(dataBean)
                                initBanner()
                            }
                        })
                    }
                })
        )
    }

    /**
     * Countdown ticking stops while the fragment is not visible and restarts in onResume.
     */
    override fun onPause() {
        super.onPause()
        myRvAdapter.stopCountDown()
    }

    override fun onResume() {
        super.onResume()
        myRvAdapter.startCountDown()
    }

    /**
     * Releases the countdown helper together with the view that it was built against.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        myRvAdapter.destroy()
    }

    /**
     * Inner so that convert can reach the fragment's context and start activities; its rows come
     * from mDataList.
     */
    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) : BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_paimai_jinxingzhong, data) {
        /**
         * The helper gets this adapter and the fragment's recycler view, and tracks the row
         * positions it should refresh as time passes.
         */
        var countDownHelper = RvCountDownHelper(this, this@KuaiPaiFragment.requireView().findViewById(R.id.recyclerViewOrder))

        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            val tvYuJiaoQi = holder.getView<TextView>(R.id.tv_jiao_qi_yu_gao)
            val tvDaoJiShi2 = holder.getView<TextView>(R.id.text2)

            // The countdown label, the early-delivery tag and the second countdown label are reset
            // to hidden on every bind, since row views are reused; text2 is shown again a few
            // lines down.
            holder.getView<TextView>(R.id.tvDaoJiShi).visibility = View.INVISIBLE

            tvYuJiaoQi.visibility = View.INVISIBLE

            tvDaoJiShi2.visibility = View.INVISIBLE

            // Only the first comma-separated entry is shown, for example "a.jpg,b.jpg" gives
            // a.jpg; a null picture is treated as an empty list before the split.
            val url = (item.picture ?: "").split(",")[0]
            CommonTools.showGlideRoundedImage(this@KuaiPaiFragment.requireContext(), url, holder.getView<RoundedImageView>(R.id.ivGoods))
            holder.setText(R.id.tv_GoodsName, item.name)
                    .setText(R.id.tv_bianhao, "编号：" + item.id)
                    .setText(R.id.text, "当前价")
                    .setText(R.id.tvQiPaiJia, "￥" + item.currentPrice)
            // endTime is parsed with TimeUtils' default pattern; an end 90 seconds away gives
            // about 90000 here, and a past end gives a negative value.
            val timeLeft = TimeUtils.string2Millis(item.endTime) - System.currentTimeMillis()//距结束的剩余毫秒数
            tvDaoJiShi2.visibility = View.VISIBLE
            if (timeLeft > 1000){//剩余时间大于1秒时，开始计时
                holder.setText(R.id.tvFen2, CommonTools.getFen(timeLeft))
                holder.setText(R.id.tvMiao2, CommonTools.getMiao(timeLeft))
                // A row with more than one second left gets minute and second text and its layout
                // position registered for ticking; otherwise the position is removed, so a reused
                // row never keeps ticking for an item that has already ended.
                countDownHelper.addPosition2CountDown(holder.layoutPosition)
            }else {
                countDownHelper.removeCountDownPosition(holder.layoutPosition)
            }
            //查看宝贝
            holder.getView<View>(R.id.llAll).clickDelay {
                // Tapping a row while logged out opens the password login screen; when logged in,
                // the item's id is passed to the detail screen as goodsId.
                if (!Constans.isLogin()) {
                    startActivity(Intent(this@KuaiPaiFragment.requireContext(), LoginByPassActivity::class.java))
                } else {
                    startActivity(Intent(this@KuaiPaiFragment.requireContext(), GoodsDetailActivity::class.java)
                            .putExtra("goodsId", item.id))
                }
            }
        }

        /**
         * 计算要显示的时间
         */
        private fun getShowStr(time: Long): String {
            //时
            var hourStr: String
            // Input is in seconds: 3725 gives hour 1, remainder 125, minute 2 and seconds 5, which
            // formats as "01小时02分05秒".
            val hour = time / 3600
            hourStr = hour.toString()
            if (hourStr.length == 1) hourStr = "0$hourStr"
            val minutes = time % 3600
            //分
            var minutesStr: String
            val minute = minutes / 60
            minutesStr = minute.toString()
            if (minutesStr.length == 1) minutesStr = "0$minutesStr"
            val seconds = minutes % 60
            var secondsStr: String
            //秒
            secondsStr = (seconds % 60).toString()
            if (secondsStr.length == 1) secondsStr = "0$secondsStr"
            // Each part is padded only when it has one digit, so 100 or more hours print in full
            // rather than being cut to two digits.
            return "$hourStr" + "小时" + minutesStr + "分" + secondsStr + "秒"
        }

        /**
         * Called from onDestroyView and passed on to the helper; stopCountDown and startCountDown
         * below are called from onPause and onResume in the same way.
         */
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
}
