/*
 * Lets a user file an after-sale request for an auction order. It loads the goods' detail to show
 * the picture, name and price, and keeps that price as the refund amount. It collects a type, a
 * reason from a dialog, a written explanation and up to nine pictures, then posts them all.
 * Pictures pass from the gallery picker through Luban compression to an upload, and each returned
 * URL lands in imageList, which is also the adapter's backing list. That list keeps an empty
 * string as a trailing add slot while fewer than nine pictures are held, and the picker, the
 * upload callback and the delete button each restore that rule after changing the list. After a
 * successful submit, a JingPaiOrderStatusChangedEvent is posted on the default EventBus and the
 * screen finishes.
 */
package com.lanlevan.auctionapp.activity.user.jingpai

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.OrderDetailM
import com.lanlevan.auctionapp.bean.UplodeFileResultM
import com.lanlevan.auctionapp.dialog.ShouHouReaonDialog
import com.lanlevan.auctionapp.event.JingPaiOrderStatusChangedEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.CommonTools.Companion.parsingReturnData
import com.lanlevan.auctionapp.util.CommonTools.Companion.showGlideRoundedImage
import com.lanlevan.auctionapp.util.CommonTools.OnParsingReturnListener
import com.lanlevan.auctionapp.util.GlideEngine
import com.lanlevan.auctionapp.util.ImageFileCropEngine
import com.lanlevan.auctionapp.util.MeOnPermissionDeniedListener
import com.lanlevan.auctionapp.util.MeOnPermissionDescriptionListener
import com.lanlevan.auctionapp.view.clickDelay
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class ApplyShouHouActivity : BaseActivity() {
    /**
     * Image URLs shown by the adapter, where an empty string is the add slot, kept last and
     * present only while fewer than nine URLs are held; with three pictures the list has four
     * entries.
     */
    val imageList = arrayListOf<String>()

    private var orderNumber = ""
    private var goodsId = ""
    /**
     * Set to "1" by tvTuiHuoAndTuiKuan and to "2" by tvTuiKuan; while empty it blocks submit.
     */
    private var type = ""
    /**
     * Reason picked in ShouHouReaonDialog, also shown in tvYuanYin; it is sent under the key
     * "reaon", and while empty it blocks submit.
     */
    var reaon = ""
    // The price from the order detail, sent as the refund amount; empty until the detail has come back.
    private var money = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_shou_hou)

        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }

        findViewById<TextView>(R.id.tv_title_title).text = "申请售后"

        // Both extras fall back to empty when absent; goodsId keys the detail lookup, and both are
        // sent with the application.
        orderNumber = intent.getStringExtra("orderNumber") ?: ""
        goodsId = intent.getStringExtra("goodsId") ?: ""

        // Start with only the add slot, so the grid first shows a single add button.
        imageList.add("")

        findViewById<RecyclerView>(R.id.recyclerViewPic).adapter =
            MyImageAdapter(imageList)

        findViewById<TextView>(R.id.tvYuanYin).clickDelay {
            ShouHouReaonDialog(this)
                .setOnClick(object : ShouHouReaonDialog.OnClickLister {
                    override fun onClick(reason: String) {
                        findViewById<TextView>(R.id.tvYuanYin).text = reason
                        reaon = reason
                    }
                })
                .show()
        }

        // The two toggles are exclusive: each sets type and selects itself while deselecting the
        // other.
        findViewById<TextView>(R.id.tvTuiHuoAndTuiKuan).clickDelay {
            type = "1"
            findViewById<TextView>(R.id.tvTuiHuoAndTuiKuan).isSelected = true
            findViewById<TextView>(R.id.tvTuiKuan).isSelected = false
        }

        findViewById<TextView>(R.id.tvTuiKuan).clickDelay {
            type = "2"
            findViewById<TextView>(R.id.tvTuiKuan).isSelected = true
            findViewById<TextView>(R.id.tvTuiHuoAndTuiKuan).isSelected = false
        }

        findViewById<EditText>(R.id.etReamrk).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Shows the current length over 170, so twelve typed characters display "12/170".
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.tvReamrkNumber).text = "${
                    s.toString().length
                }/170"
            }

        })

        // Checks run in the order type, reason, explanation and stop at the first missing one with
        // a toast; pictures are optional.
        findViewById<TextView>(R.id.tvCommit).clickDelay {
            if (type == "") {
                CommonTools.toastShort("请选择退单方式")
                return@clickDelay
            }

            if (reaon == "") {
                CommonTools.toastShort("请选择申请原因")
                return@clickDelay
            }

            val textExplain = findViewById<EditText>(R.id.etReamrk).text.toString()

            if (textExplain.isEmpty()) {
                CommonTools.toastShort("请详细填写申请理由")
                return@clickDelay
            }

            var pictureExplain = ""

            // Each non-empty URL gets a leading comma, so for a and b the loop builds ",a,b" and
            // the substring below drops the first comma to give "a,b"; with no pictures the string
            // stays empty.
            for (item in imageList) {
                if (item.isNotEmpty()) {
                    pictureExplain += ",$item"
                }
            }

            if (pictureExplain.isNotEmpty()) {
                pictureExplain = pictureExplain.substring(1)
            }

            afterSale(textExplain,pictureExplain)
        }

        getOrderDetail()
    }

    /**
     * Runs once from onCreate with only goodsId; a successful parse fills the goods card and
     * money, and any other outcome leaves money empty.
     */
    private fun getOrderDetail() {
        val params = hashMapOf<String, Any>().also { map ->
            map["goodsId"] = goodsId
        }

        mCompositeSubscription!!.add(
            retrofitService!!.getOrderDetail(params)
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
                        // The body is read once into a string because both parsingReturnData and
                        // the Gson parse below need it.
                        val backData = t.string()
                        parsingReturnData(backData, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val data = Gson().fromJson(backData, OrderDetailM::class.java).data

                                if (data != null) {
                                    // Only the first of the comma-separated picture URLs is shown;
                                    // a null picture becomes an empty string, which splits to a
                                    // single empty entry.
                                    showGlideRoundedImage(
                                        this@ApplyShouHouActivity,
                                        (data.picture ?: "").split(",")[0],
                                        findViewById<RoundedImageView>(R.id.ivGoodsPic)
                                    )

                                    findViewById<TextView>(R.id.tvGoodsName).text = data.name

                                    findViewById<TextView>(R.id.tvGoodsPrice).text =
                                        "￥${data.winAuctionPrice}"
                                    money = data.winAuctionPrice.toString()
                                }
                            }
                        })
                    }
                })
        )
    }

    /**
     * Backed by imageList itself, so the notify calls elsewhere display changes made directly to
     * that list.
     */
    inner class MyImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_add_image, data) {
        override fun convert(helper: BaseViewHolder, item: String) {
            val ivImage = helper.getView<RoundedImageView>(R.id.ivImage)
            val ivAdd = helper.getView<ImageView>(R.id.ivAddImage)
            val ivDel = helper.getView<ImageView>(R.id.ivDel)

            // An empty item shows only the add button; any other item hides the add button and
            // shows flPic.
            helper.setGone(R.id.flPic, item == "")
                .setGone(R.id.ivAddImage, item != "")

            showGlideRoundedImage(this@ApplyShouHouActivity, item, ivImage)

            ivAdd.clickDelay {
                selectPic(true)
            }

            ivImage.clickDelay {
                // Passing the position makes the uploaded URL overwrite this entry instead of
                // being appended.
                selectPic(false, helper.layoutPosition)
            }

            ivDel.clickDelay {
                // After removal, a list under nine that ends in a URL had no slot because it was
                // full, so a slot is appended to bring the add button back; deleting one of nine
                // pictures leaves eight plus a slot.
                imageList.removeAt(helper.layoutPosition)
                findViewById<RecyclerView>(R.id.recyclerViewPic).adapter?.notifyItemRemoved(
                    helper.layoutPosition
                )

                if (imageList.size < 9) {
                    if (imageList[imageList.size - 1].isNotEmpty()) {
                        imageList.add("")
                        findViewById<RecyclerView>(R.id.recyclerViewPic).adapter?.notifyItemInserted(
                            imageList.size - 1
                        )
                    }
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    fun selectPic(isAdd: Boolean, position: Int = -1) {
        // The slot counts in imageList.size, so 10 minus size is the room left under nine: three
        // pictures plus the slot is size 4, allowing 6 more; replacing allows one.
        val maxSelectNum = if (isAdd) {
            10 - imageList.size
        } else {
            1
        }

        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .isDisplayCamera(true)//是否显示拍照按钮 true or false
            .setMaxSelectNum(maxSelectNum)
            .setImageEngine(GlideEngine())
            .setCropEngine(ImageFileCropEngine())
            .setPermissionDescriptionListener(MeOnPermissionDescriptionListener())
            .setPermissionDeniedListener(MeOnPermissionDeniedListener())
            .isPreviewImage(true)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    // The slot is dropped so new URLs append after existing ones; uploadFile puts
                    // it back after each successful upload.
                    imageList.remove("")

                    var index = 0

                    // Compress and upload the picked images one after another
                    Thread {
                        // Picked files go to compression one by one on a background thread with a
                        // 200 ms pause before each, all with the same position, so with -1 every
                        // one is appended.
                        while (result!!.size > index) {
                            Thread.sleep(200)
                            // A cropped image uses its crop output, otherwise its real path.
                            lubanMethod(
                                FileUtils.getFileByPath(
                                    if (result[index].isCut) {
                                        result[index].cutPath
                                    } else {
                                        result[index].realPath
                                    }
                                ), position
                            )
                            index++
                        }
                    }.start()
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * The progress dialog shown when compression starts is closed by the upload observer, or here
     * if compression fails.
     */
    private fun lubanMethod(file: File, position: Int) {
        Luban.with(this)
            .load(file)
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    showProgressDialog()
                }

                override fun onSuccess(file: File) {
                    uploadFile(file, position)
                }

                override fun onError(e: Throwable) {
                    cancelProgressDialog()
                }
            }).launch()
    }

    private fun uploadFile(file: File, position: Int) {
        // Sent as the multipart field "file" with media type image/jpg.
        val requestBody =
            RequestBody.create("image/jpg".toMediaTypeOrNull(), file)
        val body =
            MultipartBody.Part.createFormData("file", file.name, requestBody)

        mCompositeSubscription!!.add(
            retrofitService!!.uploadFile(body)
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
                        val backData = t.string()
                        parsingReturnData(backData, object : OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val url =
                                    Gson().fromJson(backData, UplodeFileResultM::class.java).url

                                if (url != null) {
                                    // -1 appends; any other value replaces that index, which still
                                    // points at the same picture because only the trailing slot
                                    // was removed before.
                                    if (position == -1) {
                                        imageList.add(url)
                                    } else {
                                        imageList[position] = url
                                    }

                                    // Rebuilding without empty entries and re-adding one slot only
                                    // under nine keeps a single slot at the end; eight pictures
                                    // plus one upload gives nine and no slot.
                                    val list = imageList.filter { it.isNotEmpty() }

                                    imageList.clear()
                                    imageList.addAll(list)

                                    if (imageList.size < 9) {
                                        imageList.add("")
                                    }

                                    // The list may have shifted as a whole, so the adapter is
                                    // refreshed in full rather than per item.
                                    findViewById<RecyclerView>(R.id.recyclerViewPic).adapter?.notifyDataSetChanged()
                                }
                            }
                        })
                    }

                })
        )
    }

    /**
     * Posts the collected values, where pictureExplain is the comma-joined URL string or empty.
     */
    private fun afterSale(textExplain: String,pictureExplain: String) {
        val params = hashMapOf<String, Any>().also { map ->
            map["orderNumber"] = orderNumber
            map["goodsId"] = goodsId
            // The refund amount is the price from the order-detail response. Until that has come
            // back it is sent empty, not the label's placeholder "￥0".
            map["money"] = money
            map["userId"] = Constans.userId
            map["type"] = type
            map["reaon"] = reaon
            map["textExplain"] = textExplain
            map["pictureExplain"] = pictureExplain
        }

        mCompositeSubscription!!.add(
            retrofitService!!.afterSale(params)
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
                        val backData = t.string()
                        parsingReturnData(backData, object : OnParsingReturnListener {
                            // Only a parsed success notifies listeners through EventBus that the
                            // order status changed and closes this screen.
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("提交成功")
                                EventBus.getDefault().post(JingPaiOrderStatusChangedEvent())
                                finish()
                            }
                        })
                    }
                })
        )
    }
}
