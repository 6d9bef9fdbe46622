/*
 * Lets the signed-in user change their avatar, nickname and signature, and saves each change to
 * the server. onCreate parses the stored user JSON into userBean and fills the views. Tapping the
 * name or signature opens an editor activity, and its result goes straight to updatePmUser.
 * Tapping the avatar runs selectPic, then lubanMethod to compress the image, then uploadFile,
 * which stores the returned URL in avatar before calling updatePmUser. The avatar field is shared
 * state sent with every update, and userBean changes only after the server accepts an update.
 */
package com.lanlevan.auctionapp.activity.user

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.google.gson.Gson
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.bean.UplodeFileResultM
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.GlideEngine
import com.lanlevan.auctionapp.util.ImageFileCropEngine
import com.lanlevan.auctionapp.util.MeOnPermissionDeniedListener
import com.lanlevan.auctionapp.util.MeOnPermissionDescriptionListener
import com.lanlevan.auctionapp.util.startActivityForResult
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
 * 编辑资料
 */
class EditUserInfoActivity: BaseActivity() {
    /**
     * Local copy of the stored user info. It is lateinit, so onCreate must assign it before any
     * click handler or callback reads it.
     */
    private lateinit var userBean: LoginResultM.DataBean
    /**
     * Avatar URL sent with every profile update. It starts from userBean's avatar, or empty if
     * that is null, and uploadFile replaces it with the uploaded URL.
     */
    private var avatar: String = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_info)

        clickDelay(findViewById<LinearLayout>(R.id.iv_back_title)) {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "编辑资料"

        userBean =  Gson().fromJson(
            Constans.userInfo,
            LoginResultM.DataBean::class.java
        )
        userBean.apply {
            // The label is needed because inside apply a bare avatar means userBean.avatar. This
            // line writes the activity field instead.
            this@EditUserInfoActivity.avatar = this.avatar ?: ""
            CommonTools.showGlideRoundedImage(
                this@EditUserInfoActivity,
                this.avatar,
                findViewById(R.id.ivUserPic)
            )

            findViewById<TextView>(R.id.tvUserName).text = this.nickName
            findViewById<TextView>(R.id.tvRemark).text = this.signature

        }

        // Passes the shown signature as the "content" extra. The callback runs only when a result
        // Intent comes back, and sends the stored nickname with the new signature.
        clickDelay(findViewById<TextView>(R.id.tvRemark)) {
            startActivityForResult(
                Intent(
                    this,
                    SetQianMingActivity::class.java
                ).putExtra("content", findViewById<TextView>(R.id.tvRemark).text.toString())
            ) {
                it?.apply {
                    // A result without the extra clears the signature and sends it as an empty
                    // string.
                    findViewById<TextView>(R.id.tvRemark).text = this.getStringExtra("content") ?: ""
                    updatePmUser(
                        userBean.nickName ?: "",
                        findViewById<TextView>(R.id.tvRemark).text.toString()
                    )
                }
            }

        }
        // Works like the signature handler with the roles swapped: the new name is sent with the
        // stored signature.
        clickDelay(findViewById<TextView>(R.id.tvUserName)) {
            startActivityForResult(
                Intent(
                    this,
                    SetNameActivity::class.java
                ).putExtra("content", findViewById<TextView>(R.id.tvUserName).text.toString())
            ) {
                it?.apply {
                    findViewById<TextView>(R.id.tvUserName).text = this.getStringExtra("content") ?: ""
                    updatePmUser(
                        findViewById<TextView>(R.id.tvUserName).text.toString(),
                        userBean.signature ?: ""
                    )
                }
            }
        }
        clickDelay(findViewById<RoundedImageView>(R.id.ivUserPic)) {
            selectPic()
        }
    }

    //更新信息
    private fun updatePmUser(nickName: String, signature: String) {
        // The current avatar is always included, so editing the name or signature resends the
        // existing avatar URL.
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["avatar"] = avatar //头像地址
        map["nickName"] = nickName
        map["signature"] = signature
        // The request runs on the IO scheduler and its callbacks run on the main thread, so they
        // can touch views and userBean.
        mCompositeSubscription!!.add(
            retrofitService!!.updatePmUser(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    object :
                        Observer<ResponseBody> {
                        override fun onCompleted() {
                        }

                        // A failure is only logged, so userBean and the stored user info keep
                        // their old values.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }

                        override fun onNext(data: ResponseBody) {
                            // The body is read into a string once, because the same text is needed
                            // for parsing.
                            val str = data.string()
                            CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener{
                                // userBean is updated and handed to CommonTools.changeUserInfo
                                // only after the response parses as a success. The local copy then
                                // matches what the server saved.
                                override fun onParsingSuccess() {
                                    userBean.avatar = avatar
                                    userBean.nickName = nickName
                                    userBean.signature = signature
                                    CommonTools.changeUserInfo(userBean)
                                }
                            })

                        }
                    }
                )

        )
    }


    //选择图片
    private fun selectPic() {
        // Opens the gallery for one image, with the camera allowed, cropping through
        // ImageFileCropEngine, and preview turned on.
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .isDisplayCamera(true)
            .setMaxSelectNum(1)
            .setImageEngine(GlideEngine())
            .setCropEngine(ImageFileCropEngine())
            .setPermissionDescriptionListener(
                MeOnPermissionDescriptionListener()
            )
            .setPermissionDeniedListener(MeOnPermissionDeniedListener())
            .isPreviewImage(true)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    // setMaxSelectNum(1) limits this to one item. The cropped file is used when
                    // the image was cut, and the original path otherwise.
                    result?.forEach {
                        lubanMethod(
                            FileUtils.getFileByPath(
                                if (it.isCut) it.cutPath
                                else it.realPath
                            )
                        )
                    }
                }

                override fun onCancel() {
                }

            })
    }

    /**
     * 压缩
     */
    private fun lubanMethod(file: File) {
        // Compresses the chosen image before upload. The progress dialog opens on start and closes
        // here only on error. On success it stays open until uploadFile finishes.
        Luban.with(this)
            .load(file)
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    showProgressDialog()
                }

                override fun onSuccess(file: File) {
                    uploadFile(file)

                }

                override fun onError(e: Throwable) {
                    cancelProgressDialog()
                }
            }).launch()
    }

    private fun uploadFile(file: File) {
        //创建RequestBody对象封装文件数据
        val requestFile = RequestBody.create("image/jpg".toMediaTypeOrNull(), file)

        //创建MultipartBody.Part对象行封装文件数据
        val filePart = MultipartBody.Part
            .createFormData("file", file.name, requestFile)

        mCompositeSubscription!!.add(
            retrofitService!!.uploadFile(filePart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // The dialog opened in lubanMethod closes here or in onError, whichever ends
                    // the upload.
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()

                    }

                    override fun onNext(data: ResponseBody) {
                        val str = data.string()
                        CommonTools.parsingReturnData(str,object : CommonTools.OnParsingReturnListener{
                            override fun onParsingSuccess() {
                                // The same response text is parsed again, this time as
                                // UplodeFileResultM, to read the url. A missing url leaves avatar
                                // empty.
                                val uplodeFileResultM = Gson().fromJson(
                                    str,
                                    UplodeFileResultM::class.java
                                )
                                avatar = uplodeFileResultM.url ?: ""
                                CommonTools.showGlideRoundedImage(this@EditUserInfoActivity, avatar, findViewById(R.id.ivUserPic))
                                // The new avatar is saved with the stored nickname and signature,
                                // so only the picture changes.
                                updatePmUser(
                                    userBean.nickName ?: "",
                                    userBean.signature ?: ""
                                )
                            }
                        })
                    }

                })
        )
    }

}
