/*
 * Shows the after-sale details for one goods item. onCreate wires the back button and title, reads
 * the "goodsId" extra and requests getAfterSaleDetail once. The request runs on the IO scheduler
 * and its result comes back on the main thread, where CommonTools.parsingReturnData gates the Gson
 * parse into ShouHouDetailM and each field is written straight into its view. The
 * picture-explanation entries go to ImageAdapter, which loads one rounded image per row. The
 * progress dialog is cancelled on both completion and error.
 */
package com.lanlevan.auctionapp.activity.user.jingpai

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.ShouHouDetailM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.NoScrollRecyclerView
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ShouHouDetailActivity : BaseActivity() {

    /**
     * Defaults to empty, so a missing extra still sends a goodsId key in the request map rather
     * than null.
     */
    private var goodsId : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shou_hou_detail)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "售后详情"

        // Must be set before getAfterSaleDetail runs, because that method copies it into the
        // request map.
        goodsId = intent.getStringExtra("goodsId") ?: ""


        getAfterSaleDetail()
    }

    private fun getAfterSaleDetail(){
        val map = mutableMapOf<String, Any>()
        map["goodsId"] = goodsId

        // Adding the subscription to mCompositeSubscription means unsubscribing that composite
        // also drops a pending response.
        mCompositeSubscription!!.add(
                retrofitService!!.getAfterSaleDetail(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }

                            override fun onNext(t: ResponseBody) {
                                // OkHttp lets the body be read only once, so the text is kept in
                                // data and parsed again inside the success callback.
                                val data = t.string()
                                CommonTools.parsingReturnData(data, object : CommonTools.OnParsingReturnListener {
                                    override fun onParsingSuccess() {


                                        // If the data field is absent, bean is null and the views
                                        // keep their layout defaults.
                                        val bean = Gson().fromJson(data, ShouHouDetailM::class.java).data
                                        if (bean != null){
                                            // picture holds comma-separated URLs and only the
                                            // first is shown: "a.jpg,b.jpg" gives "a.jpg", and a
                                            // null picture becomes an empty URL.
                                            val picUrl = (bean.picture ?: "").split(",")[0]
                                            CommonTools.showGlideRoundedImage(this@ShouHouDetailActivity,picUrl,findViewById(R.id.ivGoodsPic))
                                            findViewById<TextView>(R.id.tvGoodsName).text = bean.name
                                            findViewById<TextView>(R.id.tvGoodsPrice).text = "￥${bean.money}"
                                            // Only type "1" gets the first label; any other value,
                                            // including null, gets the second.
                                            findViewById<TextView>(R.id.tvType).text = if (bean.type == "1"){
                                                "退货退款"
                                            }else{
                                                "仅退款"
                                            }
                                            findViewById<TextView>(R.id.tvReason).text = bean.reaon
                                            findViewById<TextView>(R.id.tvRemark).text = bean.textExplain
                                            val mData = ArrayList<String>()
                                            (bean.pictureExplain ?: "").split(",").forEach {
                                                mData.add(it)
                                            }
                                            findViewById<NoScrollRecyclerView>(R.id.recyclerViewPic).adapter = ImageAdapter(mData)
                                        }
                                    }
                                })
                            }

                        })

        )
    }

    /**
     * Declared inner so convert can pass the enclosing activity to Glide as its context.
     */
    inner class ImageAdapter(data:ArrayList<String>): BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_shouhou_image, data){
        override fun convert(holder: BaseViewHolder, item: String) {

            CommonTools.showGlideRoundedImage(this@ShouHouDetailActivity,item,holder.getView(R.id.ivPic))
        }

    }
}
