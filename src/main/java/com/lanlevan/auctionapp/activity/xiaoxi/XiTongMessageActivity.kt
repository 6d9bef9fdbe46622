/*
 * Shows a paged list of the user's type 1 messages and sends taps on them to other screens.
 * onResume and pull-to-refresh set pageNo to 1 and call listUserMessage, while load-more advances
 * pageNo first; the response replaces mDataList on page 1 and is appended to it on later pages,
 * then the adapter is notified. MyAdapter binds each row and turns type3 values 1 to 7 into a blue
 * underlined link; that link and the goods block both call readMessage with the row's current
 * position. readMessage reports the message as read, and only after a parsed success does it open
 * the screen picked by type3, or the goods detail page when type3 is 0.
 */
package com.lanlevan.auctionapp.activity.xiaoxi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.GoodsDetailActivity
import com.lanlevan.auctionapp.activity.user.LiuShuiActivity
import com.lanlevan.auctionapp.activity.user.OrderActivity
import com.lanlevan.auctionapp.activity.user.jingpai.JingPaiOrderActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.XiaoXiListM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.startActivityForResult
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_ping_lun_message.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import java.util.HashMap

/**
 * 系统消息
 */
class XiTongMessageActivity : BaseActivity() {

    /**
     * The same list instance is handed to MyAdapter, so listUserMessage changes it in place and
     * must notify the adapter afterwards; readMessage and the adapter both index rows by their
     * position in this list.
     */
    private val mDataList = ArrayList<XiaoXiListM.DataBean.RowBean>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ping_lun_message)
        iv_back_title.clickDelay {
            finish()
        }
        tv_title_title.text = "系统消息"
        recyclerViewXiaoXi.adapter = MyAdapter(mDataList)
        smartRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The spinner is closed after 400 ms whether or not the request has finished or
                // succeeded.
                refreshLayout.finishRefresh(400)
                pageNo = 1
                listUserMessage()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore(400)
                // pageNo is advanced before the request and rolled back if it fails, so the next
                // pull asks for that page again.
                pageNo++
                listUserMessage()
            }

        })
    }

    /**
     * The first load happens here rather than in onCreate, and every return to this screen reloads
     * from page 1, which replaces the whole list.
     */
    override fun onResume() {
        super.onResume()
        pageNo = 1
        listUserMessage()
    }

    private fun listUserMessage() {
        // Request parameters: type is fixed at 1 and pageSize at 10, and pageNum comes from
        // pageNo, so pageNo 3 asks the server for its third page of 10.
        val map: MutableMap<String, Any> = HashMap()
        map["userId"] = Constans.userId
        map["type"] = 1
        map["pageNum"] = pageNo
        map["pageSize"] = 10
        // The request runs on the io scheduler and the callbacks run on the main thread, so onNext
        // may touch views. The subscription is kept in mCompositeSubscription.
        mCompositeSubscription!!.add(
            retrofitService!!.listUserMessage(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        // The guard stops pageNo from dropping to 0 when a page 1 request fails.
                        if (pageNo > 1) pageNo--
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body can be read only once, so the string is kept in s and reused
                        // both by the parsing check and by Gson.
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val dataBean = Gson().fromJson(s, XiaoXiListM::class.java).data

                                // Page 1 clears the list before appending, so a refresh or
                                // onResume replaces the rows. Example: after pages 1 and 2 the
                                // list holds up to 20 rows, and a refresh brings it back to at
                                // most 10.
                                if (pageNo == 1) {
                                    mDataList.clear()
                                }
                                // A null data leaves the list as it is (already emptied on page
                                // 1), and the adapter is still notified.
                                dataBean?.let {
                                    mDataList.addAll(it.rows)
                                }
                                recyclerViewXiaoXi.adapter?.notifyDataSetChanged()
                            }
                        })
                    }
                })
        )
    }

    /**
     * A null message id is sent as an empty string. Navigation waits for a parsed success, so a
     * failed call only prints the stack trace and the screen stays where it is.
     */
    private fun readMessage(position: Int) {
        val map: MutableMap<String, Any> = HashMap()
        map["userId"] = Constans.userId
        map["messageId"] = mDataList[position].id ?: ""
        mCompositeSubscription!!.add(
            retrofitService!!.readMessage(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // type3 picks the target screen. 1, 2, 3 and 5 open OrderActivity
                                // with the position/positionChild pairs 0/2, 1/2, 1/3 and 1/5. 4
                                // and 6 open JingPaiOrderActivity with position 0 or 2. 7 opens
                                // LiuShuiActivity with an empty result callback. Any other
                                // non-zero value opens nothing. 0 opens the goods detail page.
                                if (mDataList[position].type3 != 0) {
                                    when (mDataList[position].type3) {
                                        1 -> {
                                            startActivity(
                                                Intent(
                                                    this@XiTongMessageActivity,
                                                    OrderActivity::class.java
                                                ).putExtra("position", 0)
                                                    .putExtra("positionChild", 2)
                                            )
                                        }
                                        2 -> {
                                            startActivity(
                                                Intent(
                                                    this@XiTongMessageActivity,
                                                    OrderActivity::class.java
                                                ).putExtra("position", 1)
                                                    .putExtra("positionChild", 2)
                                            )
                                        }
                                        3 -> {
                                            startActivity(
                                                Intent(
                                                    this@XiTongMessageActivity,
                                                    OrderActivity::class.java
                                                ).putExtra("position", 1)
                                                    .putExtra("positionChild", 3)
                                            )
                                        }
                                        4 -> {
                                            startActivity(
                                                Intent(
                                                    this@XiTongMessageActivity,
                                                    JingPaiOrderActivity::class.java
                                                ).putExtra("position", 0)
                                            )
                                        }
                                        5 -> {
                                            startActivity(
                                                Intent(
                                                    this@XiTongMessageActivity,
                                                    OrderActivity::class.java
                                                ).putExtra("position", 1)
                                                    .putExtra("positionChild", 5)
                                            )
                                        }
                                        6 -> {
                                            startActivity(
                                                Intent(
                                                    this@XiTongMessageActivity,
                                                    JingPaiOrderActivity::class.java
                                                ).putExtra("position", 2)
                                            )
                                        }
                                        7 -> {
                                            startActivityForResult(
                                                Intent(
                                                    this@XiTongMessageActivity,
                                                    LiuShuiActivity::class.java
                                                ),
                                                true
                                            ) {

                                            }
                                        }
                                    }
                                } else {
                                    //跳转商品详情
                                    startActivity(
                                        Intent(
                                            this@XiTongMessageActivity,
                                            GoodsDetailActivity::class.java
                                        ).putExtra(
                                            "goodsId",
                                            mDataList[position].goodsId
                                        )
                                    )
                                }
                            }
                        })
                    }
                })
        )
    }

    /**
     * It is an inner class so its click handlers can call readMessage and start activities on the
     * enclosing activity.
     */
    inner class MyAdapter(data: ArrayList<XiaoXiListM.DataBean.RowBean>) :
        BaseQuickAdapter<XiaoXiListM.DataBean.RowBean, BaseViewHolder>(R.layout.item_xiaoxi_xitong, data) {


        /**
         * The chained setters hide tvIntro when intro is the empty string and hide tvYiDu when
         * isRead is "1". The creation time is shown as a span relative to now.
         */
        override fun convert(holder: BaseViewHolder, item: XiaoXiListM.DataBean.RowBean) {
            holder.setText(R.id.tv_control, item.title)
                .setText(R.id.tvIntro, item.intro)
                .setGone(R.id.tvIntro, item.intro == "")
                .setGone(R.id.tvYiDu, item.isRead == "1")
                .setText(R.id.tvDate, "${TimeUtils.getFriendlyTimeSpanByNow(item.createTime)}")
                .setText(R.id.tvGoodsName, "${item.duiXiang?.name}")
                .setText(R.id.tvGoodsFuName, "${item.duiXiang?.subhead}")
            // picture is split on commas and only the first entry is shown. A missing picture
            // becomes "", and splitting that gives a single empty element, so split[0] always
            // exists.
            val split = (item.duiXiang?.picture ?: "").split(",")
            CommonTools.showGlideRoundedImage(this@XiTongMessageActivity, split[0], holder.getView(R.id.iv_item_set))
            val textView = holder.getView<TextView>(R.id.tvIntro)
            val llGoods = holder.getView<ConstraintLayout>(R.id.llGoods)
            llGoods.visibility = View.GONE
            // layoutPosition is read when the click happens, not when the row is bound, so the
            // handler stays correct after rows shift.
            llGoods.clickDelay {
                readMessage(holder.layoutPosition)
            }
            // Content is shown by default; only system messages with type3 0 and no goodsId switch
            // back to intro below, and only they keep a row-wide click handler.
            textView.text = item.content
            // The handler left on a recycled row is removed first, because only the branch below
            // sets a new one.
            holder.getView<View>(R.id.llAll).setOnClickListener(null)
            if (item.type3 == 0) {
                // For these rows the whole row opens the message detail screen. Its result
                // callback marks the item read locally and redraws only that row instead of
                // reloading the list.
                if (item.goodsId.isNullOrEmpty()) {
                    textView.text = item.intro
                    holder.setGone(R.id.tvIntro, item.intro == "")
                    holder.getView<View>(R.id.llAll).clickDelay {
                        startActivityForResult(
                            Intent(
                                this@XiTongMessageActivity,
                                XiTongMessageDetailActivity::class.java
                            ).putExtra("title", item.title)
                                .putExtra("content", item.content)
                                .putExtra("messageId", item.id)
                        ) {
                            item.isRead = "1"
                            notifyItemChanged(holder.layoutPosition)
                        }
                    }
                }
            }
            // The goods block is shown for any row with a non-empty goodsId, whatever its type3,
            // and it is hidden otherwise.
            if (item.goodsId.isNullOrEmpty()) {
                llGoods.visibility = View.GONE
            } else {
                llGoods.visibility = View.VISIBLE
            }
            // Each suffix is seven characters long (four Chinese characters plus ">>>"), and the
            // span covers the last seven characters, which is exactly the suffix. Example: a
            // five-character content gives a 12-character text, and the span runs from index 5 to
            // 12.
            when (item.type3) {
                1, 2, 3, 4, 5, 6, 7 -> {
                    // 1 and 5 get the shipping suffix, 2 gets "go", 4 gets "pay", and 3, 6 and 7
                    // fall through to "view".
                    val text = item.content + when (item.type3) {
                        1 -> "点击发货>>>"
                        2 -> "点击前往>>>"
                        4 -> "点击付款>>>"
                        5 -> "点击发货>>>"
                        else -> "点击查看>>>"
                    }

                    val spannableString = SpannableStringBuilder()
                    spannableString.append(text)
                    //同时设置颜色和下划线
                    spannableString.setSpan(object : ClickableSpan() {
                        // Overriding updateDrawState draws the link text blue and underlined
                        // instead of in the default link colour.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = Color.BLUE
                            ds.isUnderlineText = true
                        }

                        // A tap on the link takes the same read-then-navigate path as the goods
                        // block.
                        override fun onClick(widget: View) {
                            readMessage(holder.layoutPosition)
                        }
                    }, text.length - 7, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


                    textView.text = spannableString
                    // Without LinkMovementMethod the TextView would not send taps to the
                    // ClickableSpan. For type3 1 to 7 the spanned text replaces the content set
                    // earlier; the intro branch never runs for these rows, because it needs type3
                    // 0.
                    textView.movementMethod = LinkMovementMethod.getInstance()
                }
            }
        }


    }
}
