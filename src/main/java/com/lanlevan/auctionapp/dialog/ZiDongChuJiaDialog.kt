/*
 * A bottom-sheet dialog that collects a maximum price and an anonymity choice for automatic
 * bidding on one goods item, then posts them to the server. Each time setUiBeforShow runs, it
 * creates the subscription container and service, binds the views and wires the click handlers.
 * onCreateView hands back the layout inflated once at construction. Anonymity is held twice:
 * niMingFlag (0/1) is sent to the server, and the image's selected state is read by getIsNiMing;
 * both toggle handlers flip them together.
 */
package com.lanlevan.auctionapp.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.flyco.dialog.widget.base.BottomBaseDialog
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.api.RetrofitHelper
import com.lanlevan.auctionapp.api.RetrofitService
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * 自动出价
 */
class ZiDongChuJiaDialog(context: Context?, var userId: String, var goodsId: String) :
    BottomBaseDialog<ZiDongChuJiaDialog>(context) {
    private lateinit var etZiDongJiaGe: EditText
    lateinit var isNiMing: ImageView
    private lateinit var niMing: TextView
    private lateinit var tvCommit: TextView
    private lateinit var tvQuXiao: TextView
    private lateinit var ivClose: ImageView
    private var myContext: Context? = context
    /**
     * Kept as 0 or 1 and sent as the isNiMing field, in step with isNiMing.isSelected.
     */
    private var niMingFlag = 0

    /**
     * 获取自定义view
     */
    val customView: View = LayoutInflater.from(context).inflate(R.layout.dialog_zidongchujia, null)
    /**
     * 点击回调监听
     */
    private var onClickLister: OnClickLister? = null
    /**
     * Returns this so the call can be chained onto construction.
     */
    fun setOnClick(onClickLister: OnClickLister): ZiDongChuJiaDialog {
        this.onClickLister = onClickLister
        return this
    }
    interface OnClickLister {
        fun onClick()
    }
    var mCompositeSubscription: CompositeSubscription? = null
    var retrofitService: RetrofitService? = null
    override fun setUiBeforShow() {
        // A fresh container is made on each showing, and the commit handler adds its request
        // subscription to it.
        mCompositeSubscription = CompositeSubscription()
        retrofitService = RetrofitHelper.getInstance(context).server
        etZiDongJiaGe = customView.findViewById(R.id.etZiDongJiaGe)
        isNiMing = customView.findViewById(R.id.isNiMing)
        // The checkbox image and niMingFlag both start unselected on every showing of the dialog.
        isNiMing.isSelected = false
        niMingFlag = 0
        niMing = customView.findViewById(R.id.NiMing)
        tvCommit = customView.findViewById(R.id.tvCommit)
        tvCommit.clickDelay {
            val map = HashMap<String, Any>()

            // Only a non-empty price sends a request; the text itself is not checked as a number.
            if (etZiDongJiaGe.text.toString() != null && etZiDongJiaGe.text.toString() != "") {
                //商品id
                map["goodsId"] = goodsId
                //用户id
                map["userId"] = Constans.userId
                //是否匿名
                map["isNiMing"] = niMingFlag
                //最高价格
                map["autoBidHighestPrice"] = etZiDongJiaGe.text.toString()
                // The request runs on an IO thread and its reply is handled on the main thread,
                // where the toasts are shown.
                mCompositeSubscription!!.add(
                    retrofitService!!.autoBid(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onCompleted() {
                        }
                        // The dialog has already been dismissed, so a failed request is told in a
                        // toast.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            CommonTools.toastShort("自动出价设置失败")
                        }
                        override fun onNext(data: ResponseBody) {
                            // The body is read once as a string, and parsingReturnData decides
                            // whether the success toast appears.
                            val s = data.string()
                            CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    CommonTools.toastShort("自动出价设置成功")
                                }
                            })
                        }
                    }))
            } else {
                // The return below skips dismiss(), so the dialog stays open for the user to enter
                // a price.
                CommonTools.toastShort("请输入价格")
                return@clickDelay
            }
            // Runs right after subscribing, so the reply always arrives after the dialog has
            // closed.
            dismiss()
        }

        tvQuXiao = customView.findViewById(R.id.tvQuXiao)
        //取消
        this.tvQuXiao.clickDelay {
            dismiss()
        }
        ivClose = customView.findViewById(R.id.ivClose)
        //关闭
        ivClose.clickDelay {
            dismiss()
        }

        //是否匿名
        isNiMing.clickDelay {
            // Example: starting from the reset state, one tap turns flag 0 into 1 and selected
            // false into true, keeping both in step.
            if (niMingFlag == 0) {
                niMingFlag = 1
            } else {
                niMingFlag = 0
            }
            isNiMing.isSelected = !isNiMing.isSelected
        }

        //是否匿名
        niMing.clickDelay {
            if (niMingFlag == 0) {
                niMingFlag = 1
            } else {
                niMingFlag = 0
            }
            isNiMing.isSelected = !isNiMing.isSelected
        }
    }

    override fun onCreateView(): View {
        return customView
    }
    /**
     * 获取自动出价的最高价格
     */
    fun getAutoBidHighestPrice(): String {
        // Returns the typed text, which may be an empty string; "0" is returned only when the text
        // is null.
        return if (etZiDongJiaGe.text!=null) {
            etZiDongJiaGe.text.toString()
        } else {
            "0"
        }
    }

    /**
     * 获取是否匿名
     */
    fun getIsNiMing(): String {
        // Gives "true" or "false" from the image state, not the 0/1 flag.
        return isNiMing.isSelected.toString()
    }
}
