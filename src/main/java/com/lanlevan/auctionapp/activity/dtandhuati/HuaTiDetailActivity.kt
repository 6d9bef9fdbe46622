/*
 * Shows one topic with its author, text, pictures and like count, and a paged list of its comments
 * with nested replies, and lets the user follow, like the topic or a comment, and post comments or
 * replies. onCreate wires the views and fires the detail request and the first comment page. Each
 * request runs through retrofitService on the IO scheduler, is observed on the main thread and
 * kept in mCompositeSubscription. It changes the screen only once CommonTools.parsingReturnData
 * reports success. Shared state is topicId, pageNo, mPingLunList behind the comment adapter,
 * topicBean filled by the detail request, and pingLunContent filled by the input dialog.
 */
package com.lanlevan.auctionapp.activity.dtandhuati

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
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
import com.lanlevan.auctionapp.util.CommonTools.OnParsingReturnListener
import com.lanlevan.auctionapp.view.NoScrollRecyclerView
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class HuaTiDetailActivity : BaseActivity() {
    /**
     * Stays null until the detail request succeeds; a like on the topic then changes its isLike
     * and likeNum in place.
     */
    var topicBean: HuaTiOrDongTaiListM.DataBean.RowBean? = null
    /**
     * Non-null only while an input dialog is open; showInputDialog opens nothing while it is set,
     * and the dialog's onDismiss clears it.
     */
    private var mCommendInputDialog: CommendInputDialogFragment? = null
    /**
     * Text last reported by the input dialog; showInputDialog empties it, and comment sends
     * whatever it holds at that moment.
     */
    private var pingLunContent = ""

    /**
     * Filled from the "topicId" intent extra, or left empty if the extra is absent. It serves as
     * the topic id for the detail, follow, comment list, comment and topic-like requests.
     */
    private var topicId = ""

    //评论列表
    var mPingLunList = ArrayList<PingLunListM.DataBean.RowBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_huati_detail)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<ImageView>(R.id.iv_right_logo).setImageResource(R.mipmap.icon_wode_fenxiang)
        findViewById<ImageView>(R.id.iv_right_logo).clickDelay {
            ShareDialog(this).show()
        }
        // Read before any listener or request can use it, since both getTopicDeatil and
        // listComment put it in their parameters.
        topicId = intent.getStringExtra("topicId") ?: ""
        findViewById<TextView>(R.id.tvPingLun).clickDelay {
            showInputDialog()
        }
        //评论列表
        findViewById<RecyclerView>(R.id.recyclerViewPingLun).adapter =
            PingLunAdapter(mPingLunList)
        // Pull-down reloads from page 1, while pull-up asks for the page after the current one.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // The refresh indicator is closed after 400 ms whatever the request does. A
                    // failed load-more gives its page back in listComment.
                    refreshLayout.finishRefresh(400)
                    pageNo = 1
                    listComment()
                }

                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    refreshLayout.finishLoadMore(400)
                    // pageNo moves ahead before the request is sent; listComment's onError moves
                    // it back if the request fails.
                    pageNo++
                    listComment()
                }

            })
        // The two requests are independent and run in parallel, so either response may arrive
        // first.
        getTopicDeatil()
        listComment()
    }

    //话题详情
    private fun getTopicDeatil() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["topicId"] = topicId
        // The !! on mCompositeSubscription and retrofitService throws if either is still null when
        // this runs.
        mCompositeSubscription!!.add(
            retrofitService!!.getTopicDeatil(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body can be read only once, so the text is kept in s and parsed
                        // again inside the success callback.
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // If data is null the screen keeps its previous content.
                                val datas = Gson().fromJson(s, HuaTiOrDongTaiDetailM::class.java)
                                datas.data?.let {
                                    topicBean = it
                                    CommonTools.showGlideRoundedImage(
                                        this@HuaTiDetailActivity,
                                        it.avatar,
                                        findViewById<RoundedImageView>(R.id.ivUserPic)
                                    )
                                    findViewById<TextView>(R.id.tvTitle).setText("#" + it.title)
                                    findViewById<TextView>(R.id.tvUserName).setText(it.nickName)
                                    findViewById<TextView>(R.id.tvTime).setText(it.createTime)
                                    findViewById<TextView>(R.id.tvContent).setText(it.content)
                                    // Appending "" turns the number into a String for setText.
                                    findViewById<TextView>(R.id.tvDianZanDT).setText(it.likeNum.toString() + "")

                                    // Only isFocus == 1 shows the follow icon as selected; any
                                    // other value leaves it unselected.
                                    findViewById<ImageView>(R.id.ivGuanZhu).isSelected =
                                        it.isFocus == 1
                                    // The listener is attached only after the detail has loaded,
                                    // so taps before that do nothing.
                                    findViewById<ImageView>(R.id.ivGuanZhu).clickDelay {
                                        addFocus()
                                    }
                                    // isLike 0 gets the plain icon and any other value the
                                    // selected one; addOrCancelLike repeats the same choice after
                                    // a toggle.
                                    if (it.isLike == 0)   findViewById<TextView>(R.id.tvDianZanDT)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                            resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                                            null,
                                            null,
                                            null
                                        ) else findViewById<TextView>(R.id.tvDianZanDT)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                            resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                                            null,
                                            null,
                                            null
                                        )
                                    findViewById<TextView>(R.id.tvDianZanDT).clickDelay {
                                        // Position -1 marks the topic itself, and type 1 is the
                                        // like type used for a topic.
                                        addOrCancelLike(-1, 1)
                                    }
                                    // Splits the comma-joined picture string and drops empty
                                    // pieces. For example "a.jpg,,b.jpg" gives two images, and a
                                    // null or empty picture gives none.
                                    var listPic = ArrayList<String>()
                                    for (item in (it.picture ?: "").split(",")) {
                                        if (item.isNotEmpty()) listPic.add(item)
                                    }
                                    //图片列表
                                    findViewById<RecyclerView>(R.id.recyclerViewPic).layoutManager =
                                        GridLayoutManager(this@HuaTiDetailActivity, 3)
                                    findViewById<RecyclerView>(R.id.recyclerViewPic).adapter =
                                        DongTaiImageAdapter(listPic)
                                }
                            }
                        })

                    }
                })
        )
    }

    //关注
    fun addFocus() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        // The followed id is the topic id with type 2.
        map["focusedId"] = topicId
        map["type"] = 2
        mCompositeSubscription!!.add(
            retrofitService!!.addFocus(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The server response carries no state, so the icon is flipped
                                // from its current look; repeated taps alternate between follow
                                // and unfollow.
                                findViewById<ImageView>(R.id.ivGuanZhu).isSelected =
                                    !findViewById<ImageView>(R.id.ivGuanZhu).isSelected
                            }
                        })
                    }
                })
        )
    }

    //评论列表
    fun listComment() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["dynamicOrTopicId"] = topicId
        map["type"] = 1
        // pageNum is stored in map when the request is built, which is the value the success
        // branch compares against 1.
        map["pageNum"] = pageNo
        // Pages hold at most 10 top-level comments.
        map["pageSize"] = 10
        mCompositeSubscription!!.add(
            retrofitService!!.listComment(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // A failed load-more gives its page back, so the next one asks for it again.
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                Gson().fromJson(s, PingLunListM::class.java).data?.let {
                                    // Page 1 replaces the list and any later page appends to it.
                                    // Both refresh and a new comment reset pageNo to 1 before
                                    // calling this; the page is the one this request asked for,
                                    // as pageNo may have moved on since.
                                    if (map["pageNum"] == 1) {
                                        mPingLunList.clear()
                                    }
                                    mPingLunList.addAll(it.rows)
                                    // The comment count covers top-level comments plus their
                                    // replies. For example, three comments with 0, 2 and 1 replies
                                    // give "评论6". The like total, by contrast, adds only top-level
                                    // likeNum values.
                                    var allPLNumber = mPingLunList.size//评论总条数
                                    var allDZNumber = 0//点赞总条数
                                    for (item in mPingLunList) {
                                        allDZNumber += item.likeNum
                                        allPLNumber += item.secondLeve.size
                                    }
                                    findViewById<TextView>(R.id.tvPingLunNumber).setText("评论$allPLNumber")
                                    findViewById<TextView>(R.id.tvDianZanNumber).setText("赞$allDZNumber")
                                    // The whole list is redrawn, because page 1 may have replaced
                                    // every row.
                                    findViewById<RecyclerView>(R.id.recyclerViewPingLun).adapter?.notifyDataSetChanged()
                                }

                            }
                        })

                    }
                })
        )
    }

    //评论
    private fun comment(level: Int = 1, superiorId: String = "") {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        // Defaults make a top-level comment; a reply passes level 2 and the parent comment's id.
        map["level"] = level//评论级别（一级评论：1 二级评论：2）
        map["dynamicOrTopicId"] = topicId//动态ID或话题Id
        map["type"] = 1//类型（0 -动态 1-话题）
        // superiorId is sent only when non-empty, so a top-level comment goes out without it.
        if (superiorId != "") {
            map["superiorId"] = superiorId//上级评论ID(一级评论：动态或话题Id 非一级评论:上级评论的Id)
        }
        // Content comes from the field set by the dialog's text callback, not from a parameter.
        map["content"] = pingLunContent//评论内容
        mCompositeSubscription!!.add(
            retrofitService!!.comment(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // Reloading from page 1 replaces the list, so the new comment
                                // shows without duplicating rows already loaded.
                                pageNo = 1
                                listComment()
                            }
                        })
                    }
                })
        )
    }

    //点赞/取消点赞
    fun addOrCancelLike(position: Int = -1, type: Int) {
        val map = HashMap<String, Any>()
        // For a comment the id comes from mPingLunList at that position, or "" when the id is
        // null. The position must still index that comment when the call is made.
        map["likedId"] = if (position == -1) topicId else mPingLunList[position].id ?: ""
        // Callers pass 1 for the topic and 3 for a comment.
        map["type"] = type
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.addOrCancelLike(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The server returns no new state, so the like flag and count are
                                // flipped locally on success. This stays in step only if no other
                                // change happened in between. The !! relies on the detail request
                                // having already filled topicBean.
                                if (position == -1) {
                                    if (topicBean!!.isLike == 0) {
                                        topicBean!!.isLike = 1
                                        topicBean!!.likeNum++
                                    } else {
                                        topicBean!!.isLike = 0
                                        topicBean!!.likeNum--
                                    }
                                    findViewById<TextView>(R.id.tvDianZanDT).setText(topicBean!!.likeNum.toString() + "")
                                    if (topicBean!!.isLike == 0)   findViewById<TextView>(R.id.tvDianZanDT)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                            resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                                            null,
                                            null,
                                            null
                                        ) else findViewById<TextView>(R.id.tvDianZanDT)
                                        .setCompoundDrawablesWithIntrinsicBounds(
                                            resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                                            null,
                                            null,
                                            null
                                        )
                                } else {
                                    // The list is looked up again by position when the response
                                    // arrives, so it changes whichever row is at that index by
                                    // then.
                                    if (mPingLunList[position].isLike == 0) {
                                        mPingLunList[position].isLike = 1
                                        mPingLunList[position].likeNum++
                                    } else {
                                        mPingLunList[position].isLike = 0
                                        mPingLunList[position].likeNum--
                                    }
                                    // Only the like total is recomputed here; the comment count is
                                    // left as it was.
                                    var allDZNumber = 0//点赞总条数
                                    for (item in mPingLunList) {
                                        allDZNumber += item.likeNum
                                    }
                                    findViewById<TextView>(R.id.tvDianZanNumber).setText("赞$allDZNumber")
                                    // Only the changed row is rebound, which redraws its count and
                                    // icon.
                                    findViewById<RecyclerView>(R.id.recyclerViewPingLun).adapter?.notifyItemChanged(
                                        position
                                    )
                                }
                            }
                        })

                    }
                })
        )
    }

    /**
     * Binds one top-level comment per row from mPingLunList, including its like button, reply
     * button and a nested list of replies.
     */
    inner class PingLunAdapter(data: ArrayList<PingLunListM.DataBean.RowBean>) :
        BaseQuickAdapter<PingLunListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_pinglun,
            data
        ) {
        override fun convert(holder: BaseViewHolder, item: PingLunListM.DataBean.RowBean) {
            CommonTools.showGlideRoundedImage(
                this@HuaTiDetailActivity,
                item.avatar,
                holder.getView<RoundedImageView>(R.id.ivUserPic)
            )
            // Replies show in a nested list inside each row.
            var recyclerView = holder.getView<NoScrollRecyclerView>(R.id.recyclerViewPL)
            holder.getView<View>(R.id.tvHuiFu).clickDelay {
                // Replying opens the dialog for a level-2 comment whose superiorId is this
                // comment's id, or "" if it has none.
                showInputDialog("", 2, item.id ?: "")
            }
            holder.setText(R.id.tvTime, item.createTime)
                .setText(R.id.tvUserName, item.nickName)
                .setText(R.id.tvContent, item.content)
                .setText(R.id.tvDianZan, item.likeNum.toString())
            // The icon choice matches the topic's: isLike 0 is plain, anything else selected.
            var tvDianZan = holder.getView<TextView>(R.id.tvDianZan)
            if (item.isLike == 0) tvDianZan.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.mipmap.icon_shouye_dianzan),
                null,
                null,
                null
            ) else tvDianZan.setCompoundDrawablesWithIntrinsicBounds(
                resources.getDrawable(R.mipmap.icon_shouye_dianzan_select),
                null,
                null,
                null
            )
            tvDianZan.clickDelay {
                //评论点赞
                addOrCancelLike(holder.layoutPosition, 3)
            }
            // The nested list is hidden when a comment has no replies.
            if (item.secondLeve.size > 0) recyclerView.visibility = View.VISIBLE else recyclerView.visibility =
                View.GONE
            // Each bind builds a new child adapter, passing the parent's nickname as the name
            // replied to ("" if null).
            recyclerView.adapter =
                PingLunChildAdapter(item.secondLeve, item.nickName ?: "")
        }

    }

    /**
     * Renders each reply as one line, "nickName回复name:content", with both names coloured.
     */
    inner class PingLunChildAdapter(
        data: ArrayList<PingLunListM.DataBean.RowBean>, var name: String
    ) :
        BaseQuickAdapter<PingLunListM.DataBean.RowBean, BaseViewHolder>(
            R.layout.item_pinglun_child,
            data
        ) {
        override fun convert(holder: BaseViewHolder, item: PingLunListM.DataBean.RowBean) {
            val textView = holder.getView<TextView>(R.id.tvText)
            // name is the parent comment's nickname given by PingLunAdapter.
            val mSpecStr = SpannableStringBuilder(item.nickName + "回复" + name + ":" + item.content)
            // The first span colours the replier's nickname, from 0 up to its length, or nothing
            // when nickName is null.
            mSpecStr.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_3A5375)),
                0,
                if (item.nickName != null) item.nickName!!.length else 0,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            // The second span skips the two characters of "回复" and colours name plus the colon.
            // For example, nickName "Ann" and name "Bo" give spans 0–3 and 5–8, covering "Ann" and
            // "Bo:".
            mSpecStr.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.color_3A5375)),
                (if (item.nickName != null) item.nickName!!.length else 0) + 2,
                (if (item.nickName != null) item.nickName!!.length else 0) + 2 + name.length + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            textView.text = mSpecStr
        }

    }

    /**
     * Shows one picture URL per grid cell through CommonTools.showGlideRoundedImage.
     */
    inner class DongTaiImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_dongtai_image, data) {
        override fun convert(holder: BaseViewHolder, item: String) {
            CommonTools.showGlideRoundedImage(
                this@HuaTiDetailActivity,
                item,
                holder.getView<RoundedImageView>(R.id.ivImage)
            )
        }

    }

    /**
     * Defaults open the dialog for a top-level comment. level and superiorId are captured by the
     * callback and passed on to comment when the user saves.
     */
    fun showInputDialog(content: String = "", level: Int = 1, superiorId: String = "") {
        // Cleared so a dialog that reports no text does not resend earlier text.
        pingLunContent = ""
        // A second call while a dialog is open does nothing, so its level and superiorId are
        // ignored.
        if (mCommendInputDialog == null) {
            mCommendInputDialog = CommendInputDialogFragment.newInstance(content)
            mCommendInputDialog!!.setOnDisMissCallBack(object :
                CommendInputDialogFragment.OnDisMissCallBack {
                override fun onDismiss() {
                    // Clearing the field lets the next showInputDialog call open a new dialog.
                    mCommendInputDialog = null
                }

                override fun saveCommend() {
                    // The soft keyboard is hidden first, and only if it is showing.
                    if (KeyboardUtils.isSoftInputVisible(this@HuaTiDetailActivity)) {
                        KeyboardUtils.hideSoftInput(this@HuaTiDetailActivity)
                    }
                    // After dismiss, comment sends the current pingLunContent with this dialog's
                    // level and superiorId.
                    mCommendInputDialog!!.dismiss()
                    comment(level, superiorId)
                }

                override fun onCommendTextChanged(contend: String) {//上传的评论
                    // Each text change overwrites pingLunContent, so comment sends the latest
                    // text.
                    pingLunContent = contend
                }

            })
            mCommendInputDialog!!.show(
                supportFragmentManager,
                mCommendInputDialog!!.tag
            )
        }
    }
}
