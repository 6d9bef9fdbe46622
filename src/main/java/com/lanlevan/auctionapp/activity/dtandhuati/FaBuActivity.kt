/*
 * Runs a publish screen that posts either a dynamic (text plus pictures) or, when the "type" extra
 * is 1, a topic that also needs a title and a category. imageList holds uploaded picture URLs
 * followed by a "" entry that the grid adapter draws as the add tile. Picked images are compressed
 * with Luban and uploaded one by one, and each returned URL is written back into imageList. On
 * submit the non-empty URLs are joined with commas and sent to issueDynamics or issueTopic, and
 * the screen closes only from the success callback.
 */
package com.lanlevan.auctionapp.activity.dtandhuati

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView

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
import com.lanlevan.auctionapp.bean.HuaTiTypeListM
import com.lanlevan.auctionapp.bean.UplodeFileResultM
import com.lanlevan.auctionapp.dialog.SeletHtTypeDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.GlideEngine
import com.lanlevan.auctionapp.util.ImageFileCropEngine
import com.lanlevan.auctionapp.util.MeOnPermissionDeniedListener
import com.lanlevan.auctionapp.util.MeOnPermissionDescriptionListener
import com.lanlevan.auctionapp.view.clickDelay

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_fa_bu.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class FaBuActivity : BaseActivity() {
    /**
     * Read from the "type" extra in onCreate; 1 shows the topic title and category fields and
     * loads the categories.
     */
    private var faBuType = 0//0:发布动态
    /**
     * Empty means no category; submitting a topic is blocked while it is empty. It is set to the
     * first loaded category or to the one picked in the dialog.
     */
    var classifyId = ""// 分类id
    /**
     * The dialog is given this same list, so listTopicClassify refills it in place rather than
     * replacing it.
     */
    var huaTiTypeList = ArrayList<HuaTiTypeListM.DataBean>()

    /**
     * The adapter wraps this very list, so each change here needs a matching notify call. While
     * fewer than 9 real URLs are held, the last entry is "".
     */
    val imageList = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fa_bu)

        clickDelay(iv_back_title) { finish() }

        // A missing extra gives 0, the dynamic mode.
        faBuType = intent.getIntExtra("type", 0)
        if (faBuType == 1) {
            etTitle.visibility = View.VISIBLE
            llFenLei.visibility = View.VISIBLE
            tv_title_title.text = "发布话题"

            // Only topic mode needs categories, so only it requests them.
            listTopicClassify()
        } else {
            tv_title_title.text = "发布动态"
        }

        // The grid starts with just the add tile.
        imageList.add("")
        recyclerViewPic.adapter = MyImageAdapter(imageList)

        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The counter is recomputed from the whole text on each edit, e.g. 12 characters
                // show "12/200".
                tvContentNumber.text = "${s.toString().length}/200"
            }
        })

        clickDelay(llFenLei) {
            SeletHtTypeDialog(this, huaTiTypeList)
                .setOnClick(object : SeletHtTypeDialog.OnClickLister {
                    override fun onClick(position: Int) {
                        // Keeps a single selection: only the tapped index ends up checked.
                        huaTiTypeList.forEachIndexed { index, dataBean ->
                            dataBean.isCheck = index == position
                        }

                        // A null id becomes "", which keeps the topic submit check failing.
                        classifyId = huaTiTypeList[position].id ?: ""
                        tvFenLei.text = huaTiTypeList[position].name ?: ""
                    }
                })
                .show()
        }


        // 提交
        clickDelay(tvCommit) {
            // The text is not trimmed, so whitespace alone counts as content.
            val content = etContent.text.toString()
            if (content.isEmpty()) {
                CommonTools.toastShort("请输入内容")
                return@clickDelay
            }

            // The trailing "" is the add tile; it is removed from a copy of imageList, so a failed
            // validation below leaves the grid with its add tile.
            val pictures = ArrayList(imageList)
            if (pictures.isNotEmpty() && pictures[pictures.size - 1] == "") {
                pictures.removeAt(pictures.size - 1)
            }

            var images = ""
            // Each URL gets a leading comma and the first one is cut off below; e.g. ["a", "b"]
            // gives ",a,b" and then "a,b". No pictures leaves "".
            for (it in pictures) {
                if (it.isNotEmpty()) {
                    images += ",$it"
                }
            }

            if (images.isNotEmpty()) {
                images = images.substring(1)
            }

            // 发布动态
            if (faBuType == 0) {
                // A dynamic needs neither a title nor a category.
                issueDynamics(content, images)
            } else {
                val title = etTitle.text.toString()
                if (title.isEmpty()) {
                    CommonTools.toastShort("请输入标题")
                    return@clickDelay
                }

                // Checked after the title, so a missing title is reported first.
                if (classifyId == "") {
                    CommonTools.toastShort("请选择话题分类")
                    return@clickDelay
                }

                // 发布话题
                issueTopic(title, content, images)
            }


        }

    }


    // 发布动态
    private fun issueDynamics(content: String, photos: String) {
        // The request carries the text, the comma-joined URLs and the current user id.
        val map = HashMap<String, Any>()
        map["content"] = content
        map["picture"] = photos
        map["userId"] = Constans.userId

        // The call runs on the IO scheduler and its callbacks on the main thread; the subscription
        // is kept in the shared composite subscription.
        mCompositeSubscription!!.add(
            retrofitService!!.issueDynamics(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {

                    }

                    // A network error is only logged, and the screen stays open.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body can be read only once, so the string is kept and handed to the
                        // parser.
                        val result = data.string()

                        CommonTools.parsingReturnData(result, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("发布成功")
                                finish()
                            }
                        })
                    }

                })
        )
    }

    // 列出动态话题的分类
    private fun listTopicClassify() {
        // The category request sends no parameters.
        val map = HashMap<String, Any>()

        mCompositeSubscription!!.add(
            retrofitService!!.listTopicClassify(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val result = data.string()

                        CommonTools.parsingReturnData(result, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The same response string is parsed a second time, now into the
                                // category model.
                                val listData = Gson().fromJson(result, HuaTiTypeListM::class.java).data
                                huaTiTypeList.clear()
                                huaTiTypeList.addAll(listData)

                                // The first category is preselected so a topic can be sent without
                                // opening the dialog.
                                if (huaTiTypeList.size > 0) {
                                    huaTiTypeList[0].isCheck = true
                                    classifyId = huaTiTypeList[0].id ?: ""
                                    tvFenLei.text = huaTiTypeList[0].name ?: ""
                                }
                            }
                        })
                    }

                })
        )
    }

    //发布话题
    private fun issueTopic(title: String, content: String, photo: String) {
        val map = HashMap<String, Any>()
        map["content"] = content
        // The category comes from the field, not from a parameter.
        map["classifyId"] = classifyId
        map["title"] = title
        map["picture"] = photo
        map["userId"] = Constans.userId

        mCompositeSubscription!!.add(
            retrofitService!!.issueTopic(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        val result = data.string()

                        CommonTools.parsingReturnData(result, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("发布成功")
                                finish()
                            }
                        })
                    }

                })
        )
    }

    /**
     * An inner class, so it can reach imageList, selectPic and the recycler view of the activity.
     */
    inner class MyImageAdapter(data: ArrayList<String>) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_add_image, data) {

        override fun convert(helper: BaseViewHolder, item: String) {
            val ivImage = helper.getView<RoundedImageView>(R.id.ivImage)
            val ivAddImage = helper.getView<ImageView>(R.id.ivAddImage)
            val ivDelete = helper.getView<ImageView>(R.id.ivDelete)

            // An "" item shows only the add icon, while a URL shows the picture frame and hides
            // the add icon.
            helper.setGone(R.id.flPic, item == "")
                .setGone(R.id.ivAddImage, item != "")

            // This also runs for the "" item, whose frame is hidden.
            CommonTools.showGlideRoundedImage(this@FaBuActivity, item, ivImage)


            clickDelay(ivAddImage) {
                // Add mode appends new uploads at the end of the list.
                selectPic(true)
            }

            clickDelay(ivImage) {
                // Tapping a picture replaces the URL at its position with a single new pick.
                selectPic(false, helper.layoutPosition)
            }

            clickDelay(ivDelete) {
                // The adapter position doubles as the index into imageList, since the adapter
                // shows this same list.
                imageList.removeAt(helper.layoutPosition)
                recyclerViewPic.adapter?.notifyItemRemoved(helper.layoutPosition)

                // Deleting from a full list of 9 real images leaves 8 with no add tile, so one is
                // appended, as it is when the list is left empty. Deleting the last real image
                // (list is just "") keeps the existing tile, since its last entry is empty.
                if (imageList.size < 9 && imageList.lastOrNull() != "") {
                    imageList.add("")
                    recyclerViewPic.adapter?.notifyItemInserted(imageList.size - 1)
                }
            }
        }
    }

    /**
     * position stays -1 in add mode; in replace mode it is the index to overwrite.
     */
    fun selectPic(isAdd: Boolean, position: Int = -1) {
        var pictureSelectionModel = PictureSelector
            .create(this)
            .openGallery(SelectMimeType.ofImage())
            .isDisplayCamera(true)

        // In add mode the list size counts the add tile, so 10 minus the size leaves room for 9
        // pictures; e.g. 3 pictures plus the tile give 4, so up to 6 may be picked.
        var maxSelectNum = if (isAdd) 10 - imageList.size else 1

        pictureSelectionModel
            .setMaxSelectNum(maxSelectNum)
            .setImageEngine(GlideEngine())
            .setCropEngine(ImageFileCropEngine())
            .setPermissionDescriptionListener(MeOnPermissionDescriptionListener())
            .setPermissionDeniedListener(MeOnPermissionDeniedListener())
            .isPreviewImage(true)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    // The placeholder is dropped before uploads so that added URLs land after the
                    // real images; each upload, done or failed, re-appends it when fewer than 9
                    // remain.
                    imageList.remove("")

                    // Compress and upload the picked images one after another off the UI thread
                    Thread {
                        // Each file's compression starts 200 ms after the previous one. Uploads
                        // finish on their own, so URLs are added in the order their uploads
                        // complete, which may differ from the order of picking.
                        for (i in 0 until result!!.size) {
                            Thread.sleep(200)
                            lubanMethod(
                                FileUtils.getFileByPath(
                                    if (result[i].isCut) {
                                        result[i].cutPath
                                    } else {
                                        result[i].realPath
                                    }
                                ),
                                position,
                                i == result.size - 1
                            )

                        }
                    }.start()

                }

                override fun onCancel() {

                }
            })


    }


    /**
     * Compresses one file and hands the result to uploadFile. The progress dialog opens when
     * compression starts, and a compression error only closes it.
     */
    private fun lubanMethod(file: File?, position: Int, isEnd: Boolean) {
        Luban.with(this)
            .load(file)
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    showProgressDialog()
                }

                override fun onSuccess(file: File) {
                    uploadFile(file, position, isEnd)
                }

                override fun onError(e: Throwable) {
                    cancelProgressDialog()
                }
            })
            .launch()
    }

    private fun uploadFile(file: File, position: Int, isEnd: Boolean) {
        // The file goes up as a multipart part named "file" with the image/jpg type.
        val fileBody = RequestBody.create("image/jpg".toMediaTypeOrNull(), file)

        val part = MultipartBody.Part.createFormData("file", file.name, fileBody)

        mCompositeSubscription!!.add(retrofitService!!.uploadFile(part)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                // Each upload closes the progress dialog when it completes, so with several picks
                // the dialog opens and closes once per file.
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                    // A failed upload gives the add tile back, which the picker took away.
                    if (imageList.size < 9 && imageList.lastOrNull() != "") {
                        imageList.add("")
                        recyclerViewPic.adapter?.notifyDataSetChanged()
                    }
                }

                override fun onNext(data: ResponseBody) {
                    val result = data.string()

                    CommonTools.parsingReturnData(result, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // A null URL leaves the list and the grid unchanged.
                            val imageUrl = Gson().fromJson(result, UplodeFileResultM::class.java).url


                            if (imageUrl != null) {
                                // Add mode appends after the real pictures. In replace mode the
                                // tile, which was removed, sat at the end, so the earlier indices
                                // did not shift.
                                if (position == -1) {
                                    imageList.add(imageUrl)
                                } else {
                                    imageList[position] = imageUrl
                                }


                                // Rebuilds the list from its non-empty entries, dropping any ""
                                // left in the middle.
                                val imgs = ArrayList<String>()
                                for (i in 0 until imageList.size) {
                                    if (imageList[i].isNotEmpty()) {
                                        imgs.add(imageList[i])
                                    }
                                }

                                imageList.clear()
                                imageList.addAll(imgs)

                                // Restores a single trailing tile unless 9 pictures are held; e.g.
                                // ["a", "b"] plus a new "c" gives ["a", "b", "c", ""].
                                if (imageList.size < 9) {
                                    imageList.add("")
                                }

                                // Several entries may have moved, so the whole grid is redrawn
                                // instead of one item.
                                recyclerViewPic.adapter?.notifyDataSetChanged()
                            }


                        }
                    })


                }
            }))
    }

}
