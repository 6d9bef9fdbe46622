/*
 * Drives a community screen with three server-fed parts: a tab strip of topic categories, a
 * three-item topic preview for the selected category, and a paged feed of posts with likes.
 * listTopicClassify fills the tabs and then calls listTopic, so the preview follows whichever
 * category classifyId ends up naming, and tab taps change classifyId and reload the preview.
 * listDynamic loads feed pages by the shared pageNo, which pull-to-refresh resets to 1 and
 * load-more advances. Each request runs on the io scheduler and is delivered on the main thread.
 * On a successful parse it replaces or extends the backing list an adapter already holds, then
 * notifies that adapter. Posting, opening a detail screen and liking all send a logged-out user to
 * the password login screen first.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.flyco.tablayout.SlidingTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.SearchActivity
import com.lanlevan.auctionapp.activity.dtandhuati.DongTaiDetailActivity
import com.lanlevan.auctionapp.activity.dtandhuati.FaBuActivity
import com.lanlevan.auctionapp.activity.dtandhuati.HuaTiDetailActivity
import com.lanlevan.auctionapp.activity.dtandhuati.LookMoreHuaTiActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.bean.HuaTiTypeListM
import com.lanlevan.auctionapp.dialog.FaBuDialog
import com.lanlevan.auctionapp.dialog.ShareDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class JiaoLiuFragment : BaseFragment() {

    override fun initView(): Int {
        return R.layout.fragment_jiao_liu
    }

    /**
     * Category tabs in server order; a tab's position indexes this list, so the list is refilled
     * before the tab strip is rebuilt from it.
     */
    private val mHuaTiTypeList = ArrayList<HuaTiTypeListM.DataBean>()
    /**
     * Backing list handed once to HuaTiAdapter; listTopic refills it in place rather than swapping
     * the list, so the adapter keeps seeing the same object.
     */
    private val mHuaTiList = ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>()
    /**
     * Feed backing list shared by DongTaiAdapter and addOrCancelLike, which indexes it by adapter
     * position.
     */
    private val mDongTaiList = ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>()
    /**
     * Id of the selected category sent by listTopic; empty until the first category load picks a
     * tab, and kept across refreshes so the same tab comes back if its id is still present.
     */
    private var classifyId = ""

    /**
     * Wires every click, tab and refresh listener before the first loads, then asks for categories
     * and the first feed page; the topic preview is not requested here because it needs a
     * classifyId, which the category response supplies.
     */
    override fun initData() {

        // Search opens with type "3" and, unlike posting, needs no login.
        requireView().findViewById<TextView>(R.id.tvSearch).clickDelay {
            startActivity(Intent(requireContext(), SearchActivity::class.java).putExtra("type", "3"))
        }

        // A logged-out user goes to login and the posting dialog is not shown.
        requireView().findViewById<ImageView>(R.id.ivFaBu).clickDelay {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            // The dialog reports the chosen kind as an Int, passed unchanged to FaBuActivity under
            // "type".
            FaBuDialog(requireContext())
                .setOnClick(object : FaBuDialog.OnClickLister {
                    override fun onClick(type: Int) {
                        startActivity(Intent(requireContext(), FaBuActivity::class.java).putExtra("type", type))
                    }
                })
                .show()
        }

        requireView().findViewById<TextView>(R.id.tvLookMoreHuaTi).clickDelay {
            startActivity(Intent(requireContext(), LookMoreHuaTiActivity::class.java))
        }

        requireView().findViewById<SlidingTabLayout>(R.id.tabLayoutFenLei).setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Tab positions line up with mHuaTiTypeList because titles and fragments are built
                // from it in the same order; a null id becomes an empty classifyId.
                classifyId = mHuaTiTypeList[position].id ?: ""
                listTopic()
            }

            // Tapping the already selected tab does not reload the preview.
            override fun onTabReselect(position: Int) {

            }

        })


        // Adapters are attached once with the fields' lists; later loads only mutate those lists
        // and notify.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewHuaTi).adapter = HuaTiAdapter(mHuaTiList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewDongTai).adapter = DongTaiAdapter(mDongTaiList)


        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // The spinner closes after 400 ms whatever the requests do, so it never waits
                    // on the network.
                    refreshLayout.finishRefresh(400)
                    // With pageNo back at 1, listDynamic asks for page 1, which clears the feed on
                    // success; listTopic runs here and again once the category response arrives,
                    // both with the kept classifyId.
                    pageNo = 1
                    listTopicClassify()
                    listDynamic()
                    listTopic()
                }

                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // pageNo is advanced before the request. A failed load takes it back.
                    refreshLayout.finishLoadMore(400)
                    // Example: from page 2 this makes pageNo 3, and listDynamic then requests rows
                    // 21 to 30.
                    pageNo++
                    listDynamic()
                }

            })

        listTopicClassify()
        listDynamic()
    }


    /**
     * Rebuilds the category tabs while keeping the selection stable: the tab whose id equals
     * classifyId stays selected, otherwise the first one.
     */
    private fun listTopicClassify() {
        val params = HashMap<String, Any>()

        mCompositeSubscription!!.add(
            retrofitService!!.listTopicClassify(params)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                    }

                    override fun onNext(responseBody: ResponseBody) {
                        // An OkHttp body can be read only once, so the text is kept in msg for
                        // both the status check and the Gson parse.
                        val msg = responseBody.string()
                        CommonTools.parsingReturnData(
                            msg,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val bean = Gson().fromJson(msg, HuaTiTypeListM::class.java)
                                    mHuaTiTypeList.clear()
                                    mHuaTiTypeList.addAll(bean.data)

                                    val list = java.util.ArrayList<String>()
                                    val fragmentList = java.util.ArrayList<Fragment>()

                                    // Stays 0 unless an id matches; if several matched, the last
                                    // one would win.
                                    var position = 0

                                    mHuaTiTypeList.forEachIndexed { index, dataBean ->
                                        list.add(dataBean.name.toString())
                                        fragmentList.add(TextFragment())
                                        // Example: ids a, b, c with classifyId b give position 1;
                                        // with classifyId z or empty nothing matches and position
                                        // stays 0.
                                        if (classifyId == dataBean.id) {
                                            position = index
                                        }
                                    }



                                    if (mHuaTiTypeList.size > 0) {
                                        // When the old id is gone, position is 0, so classifyId
                                        // moves to the first category, e.g. z becomes a; an empty
                                        // result leaves classifyId and the preview as they were.
                                        classifyId = mHuaTiTypeList[if (classifyId == "") 0 else position].id ?: ""
                                        listTopic()
                                    }

                                    // The ViewPager only backs the strip, with one TextFragment
                                    // per title; currentTab is then set so the highlighted tab
                                    // matches the classifyId chosen above.
                                    requireView().findViewById<SlidingTabLayout>(R.id.tabLayoutFenLei)
                                        .setViewPager(
                                            requireView().findViewById<ViewPager>(R.id.viewPagerFenLei),
                                            list.toTypedArray(),
                                            requireActivity(),
                                            fragmentList
                                        )
                                    requireView().findViewById<SlidingTabLayout>(R.id.tabLayoutFenLei)
                                        .currentTab = position

                                }


                            })
                    }

                    override fun onCompleted() {

                    }
                })
        )
    }


    /**
     * Loads the topic preview for classifyId: always the first page of three, replacing whatever
     * was shown before.
     */
    fun listTopic() {
        val params = HashMap<String, Any>()
        params["classifyId"] = classifyId
        params["pageNum"] = 1
        params["pageSize"] = 3

        mCompositeSubscription!!.add(
            retrofitService!!.listTopic(params)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                    }

                    override fun onNext(responseBody: ResponseBody) {
                        val msg = responseBody.string()
                        CommonTools.parsingReturnData(
                            msg,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val bean = Gson().fromJson(msg, HuaTiOrDongTaiListM::class.java)
                                    // A response without data keeps the previous preview.
                                    if (bean.data == null) {
                                        return
                                    }
                                    mHuaTiList.clear()
                                    mHuaTiList.addAll(bean.data.rows)


                                    requireView().findViewById<RecyclerView>(R.id.recyclerViewHuaTi).adapter?.notifyDataSetChanged()


                                }

                            })
                    }

                    override fun onCompleted() {

                    }
                })
        )
    }


    /**
     * Loads one page of ten feed posts for the current user; pageNo is read into params at call
     * time, so a later change to pageNo does not alter how this response is merged.
     */
    private fun listDynamic() {
        val params = HashMap<String, Any>()
        params["userId"] = Constans.userId
        params["pageNum"] = pageNo
        params["pageSize"] = 10

        mCompositeSubscription!!.add(
            retrofitService!!.listDynamic(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // Example: load-more moved pageNo from 2 to 3 and the request failed, so
                        // pageNo returns to 2 and the next pull asks for page 3 again; a failed
                        // page 1 leaves it at 1.
                        if (pageNo > 1) pageNo--

                    }

                    override fun onNext(responseBody: ResponseBody) {
                        val msg = responseBody.string()
                        CommonTools.parsingReturnData(
                            msg,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val bean = Gson().fromJson(msg, HuaTiOrDongTaiListM::class.java)
                                    // A response without data leaves both the feed and pageNo
                                    // unchanged.
                                    if (bean.data == null) {
                                        return
                                    }
                                    // The page this request asked for decides: page 1 replaces
                                    // the feed and later pages append. For example, page 3 with
                                    // pageSize 10 adds rows 21 to 30 after the existing 20.
                                    if (params["pageNum"] == 1) {
                                        mDongTaiList.clear()
                                    }
                                    mDongTaiList.addAll(bean.data.rows)


                                    requireView().findViewById<RecyclerView>(R.id.recyclerViewDongTai).adapter?.notifyDataSetChanged()


                                }

                            })
                    }

                    override fun onCompleted() {

                    }

                })

        )
    }


    /**
     * Binds one topic preview card: cover image, title, content and comment count, with a tap
     * opening that topic's detail screen.
     */
    inner class HuaTiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_shouye_huati, data) {
        override fun convert(
            helper: BaseViewHolder,
            item: HuaTiOrDongTaiListM.DataBean.RowBean
        ) {
            // only the first of the comma-separated pictures is shown
            CommonTools.showGlideRoundedImage(
                requireContext(),
                if (item.picture.isNullOrEmpty())
                    ""
                else
                    (item.picture ?: "").split(",")[0], helper.getView(R.id.rivHuaTiImage)
            )

            // commentNum is shown followed by a fixed label.
            helper.setText(R.id.tvTitle, item.title)
                .setText(R.id.tvContent, item.content)
                .setText(R.id.tvRenSu, "${item.commentNum}人参与")


            // A logged-out tap goes to login instead of the detail screen, which receives the
            // topic id as "topicId".
            helper.getView<View>(R.id.llAll).clickDelay {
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
                    Intent(requireContext(), HuaTiDetailActivity::class.java)
                        .putExtra("topicId", item.id)
                )
            }
        }
    }


    /**
     * Binds one feed post: author, time, text, counts, like icon, a three-column picture grid and
     * share; the delete control is hidden on this screen.
     */
    inner class DongTaiAdapter(data: ArrayList<HuaTiOrDongTaiListM.DataBean.RowBean>) :
        BaseQuickAdapter<HuaTiOrDongTaiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_shouye_dongtai, data) {
        override fun convert(
            helper: BaseViewHolder,
            item: HuaTiOrDongTaiListM.DataBean.RowBean
        ) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item.avatar, helper.getView(R.id.rivHeader)
            )

            helper.setVisible(R.id.tvDelete, false)
                .setText(R.id.tvName, item.nickName)
                .setText(R.id.tvTime, item.createTime)
                .setText(R.id.tvContent, item.content)
                .setText(R.id.tvPingLunNum, item.commentNum.toString())
                .setText(R.id.tvDianZanNum, item.likeNum.toString())


            // The detail screen receives the post id as "dynamicId"; a logged-out tap goes to
            // login instead.
            helper.getView<View>(R.id.llAll).clickDelay {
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
                    Intent(requireContext(), DongTaiDetailActivity::class.java)
                        .putExtra("dynamicId", item.id)
                )
            }


            val rv_DongTaiImages = helper.getView<RecyclerView>(R.id.rv_DongTaiImages)
            val tvDianZanNum = helper.getView<TextView>(R.id.tvDianZanNum)
            // isLike 0 means not liked; any other value shows the selected icon, matching the
            // toggle in addOrCancelLike.
            if (item.isLike == 0) {
                tvDianZanNum.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                    null,
                    null,
                    null
                )
            } else {
                tvDianZanNum.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                    null,
                    null,
                    null
                )
            }
            // The position is read at tap time, not bind time, so it reflects where the row sits
            // in mDongTaiList when tapped.
            tvDianZanNum.clickDelay {
                addOrCancelLike(helper.layoutPosition)
            }

            // Pictures arrive as one comma-separated string; a null or empty value still yields
            // one entry, the empty string, so the grid gets a single cell.
            val images = ArrayList<String>()
            (item.picture ?: "").split(",").forEach {
                images.add(it)
            }

            // A new grid manager and image adapter are made on every bind, so a recycled row shows
            // this post's pictures and not the previous one's.
            rv_DongTaiImages.layoutManager = GridLayoutManager(requireContext(), 3)
            rv_DongTaiImages.adapter = DongTaiImageAdapter(images)



            // The share dialog is opened with only a context; nothing about this post is passed to
            // it.
            helper.getView<View>(R.id.tvFenXiang).clickDelay {
                ShareDialog(requireContext())
                    .show()
            }
        }
    }


    /**
     * Shows each picture URL of a post as a rounded image in one grid cell.
     */
    inner class DongTaiImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_dongtai_image, data) {
        override fun convert(
            helper: BaseViewHolder,
            item: String
        ) {
            CommonTools.showGlideRoundedImage(
                requireContext(),
                item,
                helper.getView(R.id.rivHuaTiImage)
            )
        }
    }


    /**
     * Toggles the like on the feed post at position, sending its id with type 2 and the user id;
     * the local row changes only after the server's reply parses as a success.
     */
    fun addOrCancelLike(position: Int) {
        if (!Constans.isLogin()) {
            startActivity(
                Intent(
                    requireContext(),
                    LoginByPassActivity::class.java
                )
            )
            return
        }
        // Read now, before the request, because position may point at another post by the time the
        // reply arrives.
        val row = mDongTaiList[position]
        val params = HashMap<String, Any>()
        params["likedId"] = row.id ?: ""
        params["type"] = 2
        params["userId"] = Constans.userId

        mCompositeSubscription!!.add(
            retrofitService!!.addOrCancelLike(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // On failure the like state and count stay as they were.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                    }

                    override fun onNext(responseBody: ResponseBody) {
                        val msg = responseBody.string()
                        CommonTools.parsingReturnData(
                            msg,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    // toggle the local like state and count of the post tapped,
                                    // even if a refresh has moved or replaced it since
                                    if (row.isLike == 0) {
                                        // Example: isLike 0 and likeNum 4 become 1 and 5; a second
                                        // successful tap returns them to 0 and 4.
                                        row.isLike = 1
                                        row.likeNum = row.likeNum + 1

                                    } else {
                                        row.isLike = 0
                                        row.likeNum = row.likeNum - 1
                                    }

                                    // Only the changed row is rebound, where it is now, which
                                    // redraws its icon and count from the updated item.
                                    val index = mDongTaiList.indexOf(row)
                                    if (index >= 0) requireView().findViewById<RecyclerView>(R.id.recyclerViewDongTai).adapter?.notifyItemChanged(index)

                                }

                            })
                    }

                    override fun onCompleted() {

                    }

                })

        )
    }


}
