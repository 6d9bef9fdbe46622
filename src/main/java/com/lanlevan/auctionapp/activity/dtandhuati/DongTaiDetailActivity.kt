/*
 * Shows one post, chosen by the "dynamicId" intent extra, together with its paged comments, and
 * lets the user like the post or a comment and write comments or replies. onCreate wires the
 * clicks and the refresh layout, then starts getDynamicDetail and listComment. Each request runs
 * on the io scheduler and comes back on the main thread, where Gson parses it inside the
 * CommonTools.parsingReturnData success callback. Comment rows live in mPingLunList, the one list
 * the comment adapter holds, so each reload changes that list in place and then notifies the
 * adapter. A successful like flips isLike and likeNum locally, and a posted comment or reply
 * reloads the list from page 1.
 */
package com.lanlevan.auctionapp.activity.dtandhuati

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.KeyboardUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiDetailM
import com.lanlevan.auctionapp.bean.HuaTiOrDongTaiListM
import com.lanlevan.auctionapp.bean.PingLunListM
import com.lanlevan.auctionapp.dialog.CommendInputDialogFragment
import com.lanlevan.auctionapp.dialog.ShareDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.NoScrollRecyclerView
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_dong_tai_detail.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DongTaiDetailActivity : BaseActivity() {
    /**
     * The post as last loaded by getDynamicDetail; it stays null until that answer arrives, and a
     * post like flips its isLike and likeNum in place.
     */
    var dynamicBean: HuaTiOrDongTaiListM.DataBean.RowBean? = null

    //数据
    var mPingLunList: ArrayList<PingLunListM.DataBean.RowBean> = arrayListOf()

    /**
     * Non-null while an input dialog exists; showInputDialog opens a new one only when this is
     * null, and the dialog's onDismiss callback sets it back to null.
     */
    private var mCommendInputDialog: CommendInputDialogFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dong_tai_detail)
        clickDelay(iv_back_title) {
            finish()
        }
        iv_right_logo.setImageResource(R.mipmap.icon_wode_fenxiang)
        clickDelay(iv_right_logo) {
            ShareDialog(this).show()
        }
        // Read before the two loads at the end of onCreate, since both send dynamicId; a missing
        // extra becomes the empty string rather than null.
        dynamicId = intent.getStringExtra("dynamicId") ?: ""
        //点击评论
        clickDelay(tvPingLun) {
            showInputDialog()
        }
        //刷新
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The spinner is closed after 400 ms on its own, not when the answer arrives.
                refreshLayout.finishRefresh(400)
                // Pull-to-refresh asks for page 1 again, and listComment then clears the rows
                // before adding the answer.
                pageNo = 1
                listComment()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // Each load-more asks for the next page of 10 rows, which are appended after the
                // ones already shown.
                pageNo += 1
                listComment()
            }
        })

        // The adapter keeps this very list, so later loads clear and fill it rather than assign a
        // new one, or the screen would stop following the data.
        recyclerViewPingLun.adapter = PingLunAdapter(mPingLunList)
        // Both loads start together and may answer in either order, since each fills only its own
        // views.
        getDynamicDetail()
        listComment()
    }

    //得到动态详情
    private fun getDynamicDetail() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["dynamicId"] = dynamicId
        // Both mCompositeSubscription and retrofitService are dereferenced with !!, so they must
        // be set before this runs.
        mCompositeSubscription!!.add(retrofitService!!
            .getDynamicDetail(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(body: ResponseBody) {
                    // The body is read once into a string, because the CommonTools check and the
                    // Gson parse both need the same text.
                    val returnStr = body.string()
                    CommonTools.parsingReturnData(returnStr, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val bean = Gson().fromJson(
                                returnStr,
                                HuaTiOrDongTaiDetailM::class.java
                            )
                            // A missing data field leaves the views as laid out and dynamicBean
                            // unchanged.
                            bean.data?.let { data ->
                                dynamicBean = data
                                CommonTools.showGlideRoundedImage(
                                    this@DongTaiDetailActivity,
                                    data.avatar,
                                    ivUserPic
                                )
                                tvUserName.text = data.nickName
                                tvTime.text = data.createTime
                                tvContent.text = data.content


                                tvDianZanDT.text = data.likeNum.toString()
                                // An isLike of 0 shows the plain like icon and any other value
                                // shows the selected one; addOrCancelLike repeats this choice
                                // after a toggle.
                                if (data.isLike == 0) {
                                    tvDianZanDT.setCompoundDrawablesWithIntrinsicBounds(
                                        resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                                        null,
                                        null,
                                        null
                                    )
                                } else {
                                    tvDianZanDT.setCompoundDrawablesWithIntrinsicBounds(
                                        resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                                        null,
                                        null,
                                        null
                                    )
                                }
                                //点赞动态
                                clickDelay(tvDianZanDT) {
                                    // The like tap is wired only here, after dynamicBean has been
                                    // set, because the position -1 branch of addOrCancelLike
                                    // dereferences it with !!.
                                    addOrCancelLike(type = 2, position = -1)
                                }

                                //处理图片
                                val picList = ArrayList<String>()
                                (data.picture ?: "").split(",").forEach {
                                    // Empty pieces are dropped: "a.jpg,,b.jpg," splits into four
                                    // pieces and keeps a.jpg and b.jpg, and a null or empty
                                    // picture gives an empty grid.
                                    if (it.isNotEmpty()) picList.add(it)
                                }

                                // Pictures are shown in a three-column grid, one cell per
                                // non-empty comma-separated entry of data.picture.
                                recyclerViewPic.layoutManager = GridLayoutManager(this@DongTaiDetailActivity, 3)
                                recyclerViewPic.adapter = DongTaiImageAdapter(picList)

                            }
                        }
                    })
                }

            })
        )
    }

    /**
     * Loads one page of comments for this post at the current pageNo, then replaces or extends
     * mPingLunList and refreshes the two totals and the list.
     */
    fun listComment() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["dynamicOrTopicId"] = dynamicId
        map["type"] = 2
        // pageNo is read when the request is built, so map keeps the page that this answer belongs
        // to.
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        mCompositeSubscription!!.add(retrofitService!!
            .listComment(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (pageNo > 1) pageNo--
                }

                override fun onNext(body: ResponseBody) {
                    val returnStr = body.string()
                    CommonTools.parsingReturnData(returnStr, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val bean = Gson().fromJson(
                                returnStr,
                                PingLunListM::class.java
                            )
                            bean.data?.let { data ->
                                // The page this answer is for, as it was asked; pageNo may have
                                // moved on since.
                                if (map["pageNum"] == 1) {
                                    // Page 1 starts the list over and any other page is appended,
                                    // so a refresh never doubles the rows.
                                    mPingLunList.clear()
                                }
                                mPingLunList.addAll(data.rows)

                                // The comment total counts each top-level row plus its replies:
                                // rows with 0, 2 and 1 replies give 3 + 3 = 6.
                                var pingLunCount = mPingLunList.size
                                // The like total adds only top-level likeNum values, so rows with
                                // 4, 0 and 1 likes show 5 whatever the replies hold.
                                var zanCount = 0
                                mPingLunList.forEach {
                                    zanCount += it.likeNum
                                    pingLunCount += it.secondLeve.size
                                }
                                tvPingLunNumber.text = "评论$pingLunCount"
                                tvDianZanNumber.text = "赞$zanCount"
                                // The whole list is rebound, since either a clear or an append may
                                // have happened.
                                recyclerViewPingLun.adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }

            })
        )
    }

    private var pingLunContent = ""
    private var dynamicId = ""
    //level 1 一级评论 2回复评论
    private fun comment(level: Int = 1, superiorId: String = "") {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["level"] = level
        map["dynamicOrTopicId"] = dynamicId
        map["type"] = 2
        if (superiorId != "") {
            map["superiorId"] = superiorId
        }
        map["content"] = pingLunContent
        mCompositeSubscription!!.add(retrofitService!!
            .comment(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(body: ResponseBody) {
                    val returnStr = body.string()
                    CommonTools.parsingReturnData(returnStr, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // After a successful comment the list is reloaded from page 1, which
                            // clears the list first.
                            pageNo = 1
                            listComment()
                        }
                    })
                }

            })
        )
    }

    //position -1 动态点赞
    //type 2动态点赞 3评论点赞
    fun addOrCancelLike(position: Int = -1, type: Int) {
        val map = HashMap<String, Any>()
        map["likedId"] = if (position == -1) {
            dynamicId
        } else {
            // A comment row with no id sends an empty likedId.
            mPingLunList[position].id ?: ""
        }
        map["type"] = type
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(retrofitService!!
            .addOrCancelLike(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(body: ResponseBody) {
                    val returnStr = body.string()
                    CommonTools.parsingReturnData(returnStr, object :
                        CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // Flip example: likeNum 5 with isLike 0 becomes 6 with isLike 1, and a
                            // second successful tap brings it back to 5 and 0.
                            if (position == -1) {
                                val bean = dynamicBean!!
                                if (bean.isLike == 0) {
                                    bean.isLike = 1
                                    bean.likeNum += 1
                                } else {
                                    bean.isLike = 0
                                    bean.likeNum -= 1
                                }
                                tvDianZanDT.text = dynamicBean!!.likeNum.toString()
                                if (dynamicBean!!.isLike == 0) {
                                    tvDianZanDT.setCompoundDrawablesWithIntrinsicBounds(
                                        resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                                        null,
                                        null,
                                        null
                                    )
                                } else {
                                    tvDianZanDT.setCompoundDrawablesWithIntrinsicBounds(
                                        resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                                        null,
                                        null,
                                        null
                                    )
                                }
                            } else {
                                // position is the row's layout position at tap time; no header is
                                // added to the comment adapter, so it matches the index into
                                // mPingLunList.
                                val bean = mPingLunList[position]
                                if (bean.isLike == 0) {
                                    bean.isLike = 1
                                    bean.likeNum += 1
                                } else {
                                    bean.isLike = 0
                                    bean.likeNum -= 1
                                }
                                // The like total is recomputed over all top-level rows the same
                                // way listComment does, and only the tapped row is rebound.
                                var zanCount = 0
                                mPingLunList.forEach {
                                    zanCount += it.likeNum
                                }
                                tvDianZanNumber.text = "赞$zanCount"
                                recyclerViewPingLun.adapter?.notifyItemChanged(position)
                            }
                        }
                    })
                }

            })
        )
    }

    /**
     * 评论弹窗
     */
    fun showInputDialog(content: String? = "", level: Int = 1, superiorId: String = "") {
        // The draft is cleared so text from an earlier dialog is not sent when nothing is typed.
        pingLunContent = ""
        // When a dialog already exists no second one is opened.
        if (mCommendInputDialog == null) {
            mCommendInputDialog = CommendInputDialogFragment.newInstance(content)
            mCommendInputDialog!!.setOnDisMissCallBack(object :
                CommendInputDialogFragment.OnDisMissCallBack {
                override fun onDismiss() {
                    mCommendInputDialog = null
                }

                // level and superiorId are those of the call that created this dialog, captured by
                // this callback.
                override fun saveCommend() {
                    // The keyboard is hidden first, then the dialog is closed and the comment is
                    // posted with the text collected by onCommendTextChanged.
                    if (KeyboardUtils.isSoftInputVisible(this@DongTaiDetailActivity)) {
                        KeyboardUtils.hideSoftInput(this@DongTaiDetailActivity)
                    }
                    mCommendInputDialog!!.dismiss()
                    comment(level = level, superiorId = superiorId)
                }

                override fun onCommendTextChanged(contend: String) {
                    // Each text change overwrites the draft, so comment() sends the latest text.
                    pingLunContent = contend
                }
            })
            mCommendInputDialog!!.show(supportFragmentManager, mCommendInputDialog!!.tag)

        }
    }

    /**
     * Binds one top-level comment: avatar, texts, like icon and count, a reply button and a nested
     * list of its replies.
     */
    inner class PingLunAdapter(data: ArrayList<PingLunListM.DataBean.RowBean>) :
        BaseQuickAdapter<PingLunListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_pinglun,
            data
        ) {
        override fun convert(helper: BaseViewHolder, item: PingLunListM.DataBean.RowBean) {
            CommonTools.showGlideRoundedImage(
                this@DongTaiDetailActivity,
                item.avatar,
                helper.getView<RoundedImageView>(R.id.ivUserPic)
            )
            val recyclerViewPL = helper.getView<NoScrollRecyclerView>(R.id.recyclerViewPL)
            clickDelay(helper.getView<View>(R.id.tvHuiFu)) {
                // A reply names this row as its parent; a row without an id passes an empty
                // superiorId, which comment() then leaves out of the request.
                showInputDialog(superiorId = item.id ?: "", level = 2)
            }
            //赋予UI
            helper
                .setText(R.id.tvTime, item.createTime)
                .setText(R.id.tvUserName, item.nickName)
                .setText(R.id.tvContent, item.content)
                .setText(R.id.tvDianZan, item.likeNum.toString())
            val tvDianZan = helper.getView<TextView>(R.id.tvDianZan)
            if (item.isLike == 0) {
                tvDianZan.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                    null,
                    null,
                    null
                )
            } else {
                tvDianZan.setCompoundDrawablesWithIntrinsicBounds(
                    resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                    null,
                    null,
                    null
                )
            }
            clickDelay(tvDianZan) {
                // layoutPosition is read when tapped, not when bound, so it follows rows that have
                // moved.
                addOrCancelLike(type = 3, position = helper.layoutPosition)
            }


            // The nested list is hidden when there are no replies, but its adapter is still
            // replaced on each bind, so a reused view never shows another row's replies.
            if (item.secondLeve.size > 0) {
                recyclerViewPL.visibility = View.VISIBLE
            } else {
                recyclerViewPL.visibility = View.GONE
            }
            // The parent's nickname, or the empty string, becomes the name each reply is shown
            // answering.
            recyclerViewPL.adapter = PingLunChildAdapter(item.secondLeve, item.nickName ?: "")
        }
    }

    /**
     * Shows each reply as one line: nickname, then 回复, then the parent's name, a colon and the
     * content, with both names tinted.
     */
    inner class PingLunChildAdapter(
        data: ArrayList<PingLunListM.DataBean.RowBean>,
        var name: String
    ) :
        BaseQuickAdapter<PingLunListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_pinglun_child,
            data
        ) {
        override fun convert(helper: BaseViewHolder, item: PingLunListM.DataBean.RowBean) {
            val tv = helper.getView<TextView>(R.id.tvText)
            val span = SpannableStringBuilder(item.nickName + "回复" + name + ":" + item.content)
            // The first span covers just the nickname, from 0 to its length.
            span.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_3A5375)), 0,
                item.nickName?.length ?: 0, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            // The second span skips the two characters of 回复 and covers the name plus the colon:
            // for Ann replying to Bob the text is Ann回复Bob:hi, and the spans run 0 to 3 and 5 to
            // 9, that is Ann and Bob:.
            span.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_3A5375)),
                (item.nickName?.length ?: 0) + 2,
                (item.nickName?.length ?: 0) + 2 + name.length + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            tv.text = span
        }
    }

    /**
     * Shows one post picture per cell; each item is one non-empty entry of the comma-separated
     * picture string, loaded into a rounded image view.
     */
    inner class DongTaiImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(
            R.layout.item_dongtai_image,
            data
        ) {
        override fun convert(helper: BaseViewHolder, item: String) {
            CommonTools.showGlideRoundedImage(
                this@DongTaiDetailActivity,
                item,
                helper.getView<RoundedImageView>(R.id.ivDongTaiUserPic)
            )
        }
    }

}
