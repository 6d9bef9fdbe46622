/*
 * Lets the user pick one image as a payment voucher, compresses it, uploads it and returns its
 * server URL to the calling screen. Tapping the image starts selectPic, whose result goes to
 * lubanMethod for compression and then to uploadFile. A successful upload stores the URL in
 * picture and shows it in the same ImageView. The confirm button refuses to finish while picture
 * is empty; otherwise it returns the URL as the "picture" extra with RESULT_OK. The progress
 * dialog opens when compression starts and closes when compression fails or the upload completes
 * or fails.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.UplodeFileResultM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.GlideEngine
import com.lanlevan.auctionapp.util.ImageFileCropEngine
import com.lanlevan.auctionapp.util.MeOnPermissionDeniedListener
import com.lanlevan.auctionapp.util.MeOnPermissionDescriptionListener
import com.lanlevan.auctionapp.view.clickDelay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File

/**
 * @Description 上传支付凭证
 */
class UploadPingZhengActivity : BaseActivity() {

    /**
     * Server URL of the uploaded voucher; it stays empty until an upload parses as a success, and
     * the confirm check tests exactly this.
     */
    private var picture: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_ping_zheng)

        //返回
        clickDelay(findViewById<LinearLayout>(R.id.iv_back_title)) {
            finish()
        }
        //标题
        findViewById<TextView>(R.id.tv_title_title).text = "上传凭证"

        //上传图片
        clickDelay(findViewById<ImageView>(R.id.ivPic)) {
            selectPic()
        }
        //确定
        clickDelay(findViewById<TextView>(R.id.tvCommit)) {
            if (picture.isEmpty()) {
                CommonTools.toastShort("请上传支付凭证！")
                return@clickDelay
            }
            // The caller receives the URL under the key "picture"; leaving through the back button
            // finishes without setting a result.
            setResult(RESULT_OK, Intent().putExtra("picture", picture))
            finish()
        }

    }

    private fun selectPic() {
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .isDisplayCamera(true)
            .setMaxSelectNum(1)
            .setImageEngine(GlideEngine())
            .setCropEngine(ImageFileCropEngine())
            .setPermissionDescriptionListener(MeOnPermissionDescriptionListener())
            .setPermissionDeniedListener(MeOnPermissionDeniedListener())
            .isPreviewImage(true)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                // With setMaxSelectNum(1) the list normally holds one item, so the loop compresses
                // and uploads one file; a null list does nothing.
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    result?.let {
                        for (localMedia in it) {
                            // The cropped file is used when the user cropped the image, otherwise
                            // the original path.
                            val file =
                                FileUtils.getFileByPath(if (localMedia.isCut) localMedia.cutPath else localMedia.realPath)
                            lubanMethod(file)
                        }
                    }
                }

                override fun onCancel() {
                }

            })
    }

    //=========================================压缩图片=========================================
    private fun lubanMethod(file: File) {
        Luban.with(this)
            .load(file)
            .setCompressListener(object : OnCompressListener {
                // The dialog opened here stays up through the upload and is closed by uploadFile's
                // observer, or by onError below if compression fails.
                override fun onStart() {
                    showProgressDialog()
                }

                override fun onSuccess(file: File) {
                    this@UploadPingZhengActivity.uploadFile(file)
                }

                override fun onError(e: Throwable) {
                    cancelProgressDialog()
                }

            })
            .launch()
    }

    //=========================================图片上传=========================================
    private fun uploadFile(file: File) {
        // The compressed file is sent as a multipart form field named "file", carrying its own
        // file name.
        val requestFile: RequestBody = RequestBody.create("image/jpg".toMediaTypeOrNull(), file)
        val body: MultipartBody.Part =
            MultipartBody.Part.createFormData("file", file.name, requestFile)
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
                        // Read once into a string because a ResponseBody can be consumed only
                        // once; the same string is parsed again below for the URL.
                        val string = t.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // A null url becomes an empty string, so picture stays empty and
                                // the confirm button keeps refusing.
                                picture = Gson().fromJson(string, UplodeFileResultM::class.java).url ?: ""
                                CommonTools.showGlideImage(
                                    this@UploadPingZhengActivity,
                                    picture,
                                    findViewById<ImageView>(R.id.ivPic)
                                )
                            }

                        })
                    }

                })
        )
    }
}
