/*
 * Builds a home screen that shows a banner carousel and four lists: PaiMai, KuaiPai, HuaTi and
 * DongTai. Each list is loaded by its own Retrofit request on an IO thread, with the result
 * handled on the main thread. If CommonTools.parsingReturnData reports success, Gson parses the
 * body and the matching ArrayList field is refilled in place. That field is the same object the
 * list's adapter holds, so a notify call is enough to redraw it. Links to other tabs post
 * ToMainIndexEvent on EventBus rather than navigating directly. Liking a DongTai row sends a
 * toggle request and then updates that one row locally.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.ImageActivity
import com.lanlevan.auctionapp.activity.SearchActivity
import com.lanlevan.auctionapp.activity.dtandhuati.DongTaiDetailActivity
import com.lanlevan.auctionapp.activity.dtandhuati.HuaTiDetailActivity
import com.lanlevan.auctionapp.activity.user.GuanZhuListActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.activity.user.OrderActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.BannerListM
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.bean.PaiMaiListM
import com.lanlevan.auctionapp.dialog.ShareDialog
import com.lanlevan.auctionapp.event.ToMainIndexEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoader
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The four list fields and mBannerList belong to the fragment and are shared by reference with the
 * adapters and click handlers. Every load refills them with clear and addAll, and never assigns a
 * new list, so the adapters keep seeing current data.
 */
class ShouYeFragment : BaseFragment() {
    /**
     * Supplies the layout resource id for this fragment's view.
     */
    override fun initView(): Int {
        return R.layout.fragment_shou_ye
    }

    /**
     * Click handlers, the refresh layout and the adapters are all set up before the first loads
     * run. The load callbacks look up each RecyclerView's adapter with ?. and only then notify it.
     */
    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvSearch).clickDelay {
            // The search screen receives the string extra "type" with value "1".
            startActivity(Intent(requireContext(), SearchActivity::class.java).putExtra("type", "1"))
        }

        // This entry and the next one send a user who is not logged in to the password login
        // screen. Otherwise this one opens OrderActivity with both "position" and "positionChild"
        // set to 0.
        requireView().findViewById<TextView>(R.id.woDeSongPai).clickDelay {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
            } else {
                startActivity(
                    Intent(requireContext(), OrderActivity::class.java).putExtra("position", 0)
                        .putExtra("positionChild", 0)
                )
            }
        }

        requireView().findViewById<TextView>(R.id.woDeGuanZhu).clickDelay {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), GuanZhuListActivity::class.java))
            }
        }

        // The fragment does not switch tabs itself; it posts ToMainIndexEvent(2) on the default
        // EventBus for a subscriber to act on. Index 2 is used by both PaiMai links, 3 by both
        // KuaiPai links, and 4 by all six HuaTi and DongTai links.
        requireView().findViewById<TextView>(R.id.tvGoPaiMai).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(2))
        }

        requireView().findViewById<TextView>(R.id.tvLookAllPaiMai).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(2))
        }
        requireView().findViewById<TextView>(R.id.tvLookAllKuaiPai).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(3))
        }
        requireView().findViewById<TextView>(R.id.tvGoKuaiPai).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(3))
        }
        requireView().findViewById<TextView>(R.id.tvLookAllHuaTi).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(4))
        }
        requireView().findViewById<TextView>(R.id.tvLookAllHuaTi2).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(4))
        }
        requireView().findViewById<TextView>(R.id.tvLookAllDongTai).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(4))
        }
        requireView().findViewById<TextView>(R.id.tvLookAllDongTai2).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(4))
        }
        requireView().findViewById<TextView>(R.id.tvGoDongTai).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(4))
        }
        requireView().findViewById<TextView>(R.id.tvGoHuaTi).clickDelay {
            EventBus.getDefault().post(ToMainIndexEvent(4))
        }

        // Load-more is turned off because every list request here only asks for page 1.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener {
                it.finishRefresh(400)
                listGoods()
                listFastAuction()
                listTopic()
                listDynamic()
            }

        (requireView().findViewById<RecyclerView>(R.id.recyclerViewPaiMai).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(
            false
        )
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewKuaiPai).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(
            false
        )
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewHuaTi).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(
            false
        )
        (requireView().findViewById<RecyclerView>(R.id.recyclerViewDongTai).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(
            false
        )

        // Each adapter is built around the fragment's own list object. The load callbacks rely on
        // this: they change that object and then call notifyDataSetChanged on whatever adapter the
        // RecyclerView holds.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPaiMai)
            .adapter = PaiMaiAdapter(mPaiMaiList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewKuaiPai)
            .adapter = KuaiPaiAdapter(mKuaiPaiList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewHuaTi)
            .adapter = HuaTiAdapter(mHuaTiList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewDongTai)
            .adapter = DongTaiAdapter(mDataList)

        // The banner is requested only here. The four lists are requested here, on every
        // pull-to-refresh and on every onResume.
        selectPmCarouselList()
        listGoods()
        listFastAuction()
        listTopic()
        listDynamic()
    }

    /**
     * All four lists are requested again each time the fragment resumes, for example after
     * returning from a detail or login screen. Counts such as likes and comments then come from
     * the server again.
     */
    override fun onResume() {
        super.onResume()
        listGoods()
        listFastAuction()
        listTopic()
        listDynamic()
    }

    /** 获取轮播图片 */
    private fun selectPmCarouselList() {
        // The carousel request sends a single parameter, type = 1.
        val map = HashMap<String, Any>()
        map["type"] = 1
        // The subscription is kept in mCompositeSubscription together with the fragment's other
        // requests. subscribeOn runs the call on an IO thread, and observeOn delivers onNext on
        // the main thread so views can be touched.
        mCompositeSubscription!!.add(retrofitService!!.selectPmCarouselList(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                // A failed request is only printed. mBannerList and the banner keep whatever they
                // showed before.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so it is kept in s. The same text is handed
                    // to parsingReturnData and then to Gson.
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // Gson parses the body only after parsingReturnData calls back with
                            // success. The old entries are then replaced and the banner is
                            // rebuilt.
                            val list = Gson().fromJson(s, BannerListM::class.java).data
                            mBannerList.clear()
                            mBannerList.addAll(list)
                            initBanner()
                        }
                    })
                }
            })
        )
    }

    /**
     * Banner positions index into this list. The banner click handler uses the clicked position to
     * pick the picture, so the list must stay in the order the images were given to the banner.
     */
    val mBannerList = ArrayList<BannerListM.DataBean>()

    /** 初始化轮播图 */
    fun initBanner() {
        // Collects each entry's picture as a string, in the same order as mBannerList, to form the
        // image list for the banner.
        val list = ArrayList<String>()
        mBannerList.map {
            list.add(it.picture.toString())
        }
        // Each slide stays for 3000 ms before the banner advances.
        requireView().findViewById<Banner>(R.id.banner).setDelayTime(3000)
        // it is the clicked slide's index. Index 2, for example, opens ImageActivity with
        // mBannerList[2].picture as "image" and "position" 0.
        requireView().findViewById<Banner>(R.id.banner).setOnBannerListener {
            startActivity(
                Intent(requireContext(), ImageActivity::class.java).putExtra(
                    "image",
                    mBannerList[it].picture
                ).putExtra("position", 0)
            )
        }
        // The banner calls this loader for each path in the list. It passes the path on to
        // CommonTools.showGlideImage, and both context and imageView must be non-null because of
        // the !! operators.
        requireView().findViewById<Banner>(R.id.banner).setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                CommonTools.showGlideImage(context!!, path.toString(), imageView!!)
            }
        }).setImages(list).start()
    }

    /** 精品推荐 */
    val mPaiMaiList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    private fun listGoods() {
        // Only the first 10 goods are requested, page 1 with page size 10. Refreshing replaces
        // them and never appends.
        val map = HashMap<String, Any>()
        map["pageNum"] = 1
        map["pageSize"] = 10
        mCompositeSubscription!!.add(retrofitService!!.listGoods(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val dataBean = Gson().fromJson(s, PaiMaiListM::class.java).data
                            // The list is cleared before the null check. A response whose data is
                            // null therefore leaves the PaiMai list empty instead of showing the
                            // old rows.
                            mPaiMaiList.clear()
                            dataBean?.let {
                                mPaiMaiList.addAll(it.rows)
                            }
                            // The whole list is redrawn because every row may have changed.
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewPaiMai)
                                .adapter?.notifyDataSetChanged()
                        }
                    })
                }
            })
        )
    }

    /** 快拍广场 */
    val mKuaiPaiList = ArrayList<PaiMaiListM.DataBean.RowBean>()
    private fun listFastAuction() {
        val map = HashMap<String, Any>()
        // The KuaiPai request sends the current Constans.userId plus fixed filters (type 1, status
        // 9, orderByPrice false) and asks for page 1 with 10 rows.
        map["userId"] = Constans.userId
        map["type"] = 1
        map["status"] = 9
        map["name"] = ""
        map["orderByPrice"] = false
        map["pageNum"] = 1
        map["pageSize"] = 10
        mCompositeSubscription!!.add(retrofitService!!.listFastAuction(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val dataBean = Gson().fromJson(s, PaiMaiListM::class.java).data
                            // As in listGoods, clearing comes before the null check, so null data
                            // empties this list.
                            mKuaiPaiList.clear()
                            dataBean?.let {
                                mKuaiPaiList.addAll(it.rows)
                            }
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewKuaiPai)
                                .adapter?.notifyDataSetChanged()
                        }
                    })
                }
            })
        )
    }

    /** 话题 */
    val mHuaTiList = ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>()
    private fun listTopic() {
        val map = HashMap<String, Any>()
        // HuaTi rows are requested 20 at a time, page 1 only.
        map["pageNum"] = 1
        map["pageSize"] = 20
        mCompositeSubscription!!.add(retrofitService!!.listTopic(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val dataBean = Gson().fromJson(s, HuaTiOrDongTaiListM::class.java).data
                            // Here clear sits inside let. Null data leaves the previous HuaTi rows
                            // and the link's visibility unchanged.
                            dataBean?.let {
                                mHuaTiList.clear()
                                mHuaTiList.addAll(it.rows)
                                // The second see-all link appears only when exactly 20 rows came
                                // back, which is a full page. With 20 rows it is VISIBLE; with 7
                                // rows it is GONE.
                                if (mHuaTiList.size == 20) {
                                    requireView().findViewById<TextView>(R.id.tvLookAllHuaTi2)
                                        .visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<TextView>(R.id.tvLookAllHuaTi2)
                                        .visibility = View.GONE
                                }
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewHuaTi)
                                    .adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }
            })
        )
    }

    /** 动态 */
    val mDataList = ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>()
    private fun listDynamic() {
        val map = HashMap<String, Any>()
        // DongTai rows are requested for Constans.userId, page 1, 20 rows.
        map["userId"] = Constans.userId
        map["pageNum"] = 1
        map["pageSize"] = 20
        mCompositeSubscription!!.add(retrofitService!!.listDynamic(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    val s = data.string()
                    CommonTools.parsingReturnData(s, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val dataBean = Gson().fromJson(s, HuaTiOrDongTaiListM::class.java).data
                            dataBean?.let {
                                // Whether the new rows replace or follow the existing ones depends
                                // on pageNo, which is not a variable of this method. Only when
                                // pageNo is 1 is the list cleared first.
                                if (pageNo == 1) {
                                    mDataList.clear()
                                }
                                mDataList.addAll(it.rows)
                                // The check counts every row in mDataList, not only those just
                                // received. For example, after 20 existing rows and 20 appended
                                // rows the size is 40, and the link is set to GONE.
                                if (mDataList.size == 20) {
                                    requireView().findViewById<TextView>(R.id.tvLookAllDongTai2)
                                        .visibility = View.VISIBLE
                                } else {
                                    requireView().findViewById<TextView>(R.id.tvLookAllDongTai2)
                                        .visibility = View.GONE
                                }
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewDongTai)
                                    .adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }
            })
        )
    }

    /** 喜欢/取消喜欢 */
    fun addOrCancelLike(position: Int) {
        // A user who is not logged in is sent to the login screen, and no request is made.
        if (!Constans.isLogin()) {
            startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
            return
        }
        // The row object is captured when the request starts, and the callback flips that same
        // object. position comes from the holder's layoutPosition when the like was tapped.
        val row = mDataList[position]
        val map = HashMap<String, Any>()
        // If the row has no id, an empty likedId is sent. The type is fixed at 2, and the request
        // is tied to Constans.userId.
        map["likedId"] = row.id ?: ""
        map["type"] = 2
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(retrofitService!!.addOrCancelLike(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    // The body is read and checked inline. The row is changed only if
                    // parsingReturnData reports success, so a failed or rejected toggle leaves the
                    // count and icon as they were.
                    CommonTools.parsingReturnData(data.string(), object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The like state is flipped locally after the server accepts the
                            // toggle, rather than by reloading the list. For example, isLike 0
                            // with likeNum 5 becomes isLike 1 with likeNum 6, and toggling again
                            // returns to 0 and 5. The row is the one tapped, even if a reload has
                            // moved or replaced it since.
                            if (row.isLike == 0) {
                                row.isLike = 1
                                row.likeNum = row.likeNum + 1
                            } else {
                                row.isLike = 0
                                row.likeNum = row.likeNum - 1

                            }
                            // Only the one row is rebound, where it is now. With change animations
                            // turned off on this list, the row does not flash when its count and
                            // icon change.
                            val index = mDataList.indexOf(row)
                            if (index >= 0) requireView().findViewById<RecyclerView>(R.id.recyclerViewDongTai)
                                .adapter?.notifyItemChanged(index)
                        }
                    })
                }
            })
        )
    }

    /** --------------------------------   精品推荐 */
    inner class PaiMaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_shouye_paimai, data
        ) {
        /**
         * Only the first entry of the comma-separated picture field is shown. For "a.jpg,b.jpg"
         * that is "a.jpg", and a null picture becomes "".
         */
        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item.picture?.split(",")?.get(0) ?: "",
                holder.getView<RoundedImageView>(R.id.roundedImageView)
            )
            // The title, id, start time and current price are bound, each with a fixed text prefix
            // in front.
            holder.setText(R.id.tvTitle, item.name)
                .setText(R.id.goodsId, "编号:${item.id}")
                .setText(R.id.tvStartTime, "开始:${item.startTime}")
                .setText(R.id.tvPrice, "¥${item.currentPrice}")

            // Opening a PaiMai item's detail requires login. The same check is made when the click
            // happens, not when the row is bound.
            holder.getView<View>(R.id.llAll).clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginByPassActivity::class.java
                        )
                    )
                    return@clickDelay
                }
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    ).putExtra("goodsId", item.id)
                )
            }
        }
    }

    /** --------------------------------快拍广场 */
    inner class KuaiPaiAdapter(data: ArrayList<PaiMaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<PaiMaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_shouye_kuaipai, data
        ) {
        /**
         * The KuaiPai rows use the same bindings as PaiMai but their own layout.
         */
        override fun convert(holder: BaseViewHolder, item: PaiMaiListM.DataBean.RowBean) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item.picture?.split(",")?.get(0) ?: "",
                holder.getView<RoundedImageView>(R.id.roundedImageView)
            )
            holder.setText(R.id.tvTitle, item.name)
                .setText(R.id.goodsId, "编号:${item.id}")
                .setText(R.id.tvStartTime, "开始:${item.startTime}")
                .setText(R.id.tvPrice, "¥${item.currentPrice}")

            // Unlike the PaiMai rows, this click opens GoodsDetailActivity with no login check.
            holder.getView<View>(R.id.llAll).clickDelay {
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsDetailActivity::class.java
                    ).putExtra("goodsId", item.id)
                )
            }
        }
    }

    /** 话题 */
    inner class HuaTiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_shouye_huati, data
        ) {
        override fun convert(holder: BaseViewHolder, item: HuaTiOrDongTaiListM.DataBean.RowBean) {
            // A null or empty picture passes "". Otherwise only the first comma-separated entry is
            // shown.
            CommonTools.showGlideRoundedImage(
                requireContext(),
                if (item.picture.isNullOrEmpty()) "" else item.picture?.split(",")?.get(0) ?: "",
                holder.getView<RoundedImageView>(R.id.roundedImageView)
            )
            // The participant label is built from commentNum followed by a fixed text suffix.
            holder.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvContent, item.content).setText(
                    R.id.tvCanyu,
                    "${item.commentNum}人参与"
                )

            // A logged-in user opens the topic detail with "topicId" set to the row's id.
            holder.getView<View>(R.id.llAll).clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginByPassActivity::class.java
                        )
                    )
                    return@clickDelay
                }
                startActivity(
                    Intent(
                        requireContext(),
                        HuaTiDetailActivity::class.java
                    ).putExtra("topicId", item.id)
                )
            }
        }
    }

    /** 动态 */
    inner class DongTaiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_shouye_dongtai, data
        ) {
        /**
         * The avatar, texts, like state and image grid are all rebound each time a DongTai row is
         * bound, so a notifyItemChanged fully refreshes the row.
         */
        override fun convert(holder: BaseViewHolder, item: HuaTiOrDongTaiListM.DataBean.RowBean) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item.avatar, holder.getView<RoundedImageView>(R.id.ivAvatar)
            )

            // The delete control is always hidden on this screen. The comment and like counts are
            // shown as plain numbers.
            holder
                .setVisible(R.id.tvDelete, false)
                .setText(R.id.tvNickName, item.nickName)
                .setText(R.id.tvTime, item.createTime)
                .setText(R.id.tvContent, item.content)
                .setText(R.id.tvPingLun, item.commentNum.toString())
                .setText(R.id.tvDianZan, item.likeNum.toString())

            holder.getView<View>(R.id.llAll).clickDelay {
                if (!Constans.isLogin()) {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginByPassActivity::class.java
                        )
                    )
                    return@clickDelay
                }
                // A logged-in user opens the post detail with "dynamicId" set to the row's id.
                startActivity(
                    Intent(
                        requireContext(),
                        DongTaiDetailActivity::class.java
                    ).putExtra("dynamicId", item.id)
                )
            }

            val recyclerView = holder.getView<RecyclerView>(R.id.recyclerView)
            val tvDianZan: TextView = holder.getView<TextView>(R.id.tvDianZan)
            // isLike 0 shows the plain like icon. Any other value shows the selected icon, which
            // matches addOrCancelLike treating every non-zero value as liked.
            if (item.isLike == 0) {
                tvDianZan.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                    null, null, null
                )
            } else {
                tvDianZan.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                    null, null, null
                )
            }
            tvDianZan.clickDelay {
                // The position is read when the icon is tapped, not when the row is bound, so it
                // points at the row's current place in mDataList.
                addOrCancelLike(holder.layoutPosition)
            }

            // Every comma-separated entry becomes one grid image. "a,b,c" gives three cells, and a
            // null picture becomes "", which split turns into a single empty entry.
            val list = ArrayList<String>()
            (item.picture ?: "").split(",").map {
                list.add(it)
            }

            // Each bind gives the nested grid a new 3-column layout manager and a new adapter for
            // this row's images, so a recycled row never shows the previous row's pictures.
            recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
            recyclerView.adapter = DongTaiImageAdapter(list)

            // The share dialog is opened with only a context, and no data from this row is passed
            // to it.
            holder.getView<View>(R.id.tvFenXiang).clickDelay {
                ShareDialog(requireContext()).show()
            }
        }
    }

    /**
     * Shows the images of one DongTai row in its nested grid. Each string is handed as is to
     * CommonTools.showGlideRoundedImage.
     */
    inner class DongTaiImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(
            R.layout.item_dongtai_image, data
        ) {
        override fun convert(holder: BaseViewHolder, item: String) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item, holder.getView<RoundedImageView>(R.id.roundedImageView)
            )
        }
    }



}
