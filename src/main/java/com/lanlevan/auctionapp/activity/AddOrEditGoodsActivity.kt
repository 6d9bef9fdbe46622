/*
 * Shows a form for putting a wine item up for auction, in one of two modes chosen by the "type"
 * intent extra. In mode 1 most detail fields are hidden; any other value shows them all and makes
 * more of them required. Cover and detail pictures live in two string lists shown by
 * MyImageAdapter, where an empty entry is the add slot. Picking goes through selectPic,
 * lubanMethod compresses each file, and uploadFile puts the returned url in the list and rebuilds
 * it. The commit button checks the agreement toggle and the required fields, joins the picture
 * urls with commas and posts everything through toAuction, which closes the screen on success.
 * Every request runs on the io scheduler and reports on the main thread, so list edits and view
 * updates happen on the UI thread.
 */
package com.lanlevan.auctionapp.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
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
import com.lanlevan.auctionapp.bean.BaseHaveStringM
import com.lanlevan.auctionapp.bean.BrandListM
import com.lanlevan.auctionapp.bean.UplodeFileResultM
import com.lanlevan.auctionapp.util.CashierInputFilter
import com.lanlevan.auctionapp.util.CommonTools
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
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class AddOrEditGoodsActivity : BaseActivity() {
    /**
     * 1 picks the consignment layout and anything else the quick auction layout; it is read once
     * from the "type" extra and is also sent as "type" by toAuction.
     */
    private var addType=1
    /**
     * Read from the "goodsId" extra; it is empty when the extra is absent.
     */
    private var goodsId = ""
    /**
     * Filled by listBrand's response; entries are only appended, never cleared.
     */
    val mBrandListM=ArrayList<BrandListM.DataBean>()

    /**
     * Cover pictures: uploaded urls, temporary file names while an upload runs, and one "" add
     * slot at the end. It holds at most 9 real pictures, because the slot is only added back while
     * the list is under 9 entries.
     */
    val imageListBanner = ArrayList<String>()
    /**
     * Detail pictures, kept in the same layout as imageListBanner, except that an entry appears
     * only once its upload has returned a url; no temporary name is stored here.
     */
    val imageListDetail = ArrayList<String>()
    private val isSucess = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_goods)
        clickDelay(findViewById<LinearLayout>(R.id.iv_back_title)) {
            finish()
        }
        // Read before getProportionByType and the commit handler run, because both branch on it.
        addType=intent.getIntExtra("type",1)
        // Mode 1 hides the titles, the brand and wine detail rows and the starting price, and
        // turns the long text box into the wine description; the commit handler fills those hidden
        // values itself.
        if(addType==1){
            findViewById<TextView>(R.id.tv_title_title).setText("我要寄拍")
            findViewById<TextView>(R.id.tv_right_title).setText("寄拍流程")

            findViewById<View>(R.id.view).visibility=View.GONE
            findViewById<View>(R.id.view1).visibility=View.GONE
            findViewById<LinearLayout>(R.id.llZhuTitle).visibility=View.GONE
            findViewById<LinearLayout>(R.id.llFuTitle).visibility=View.GONE
            findViewById<LinearLayout>(R.id.linear).visibility=View.GONE
            findViewById<TextView>(R.id.text2).visibility=View.GONE
            findViewById<EditText>(R.id.tvPinPai).visibility=View.GONE
            findViewById<TextView>(R.id.text3).visibility=View.GONE
            findViewById<EditText>(R.id.etOrigin).visibility=View.GONE
            findViewById<View>(R.id.view2).visibility=View.GONE
            findViewById<TextView>(R.id.text4).visibility=View.GONE
            findViewById<EditText>(R.id.etWineAge).visibility=View.GONE
            findViewById<TextView>(R.id.text5).visibility=View.GONE
            findViewById<EditText>(R.id.etWineType).visibility=View.GONE
            findViewById<View>(R.id.view3).visibility=View.GONE
            findViewById<TextView>(R.id.text6).visibility=View.GONE
            findViewById<EditText>(R.id.etBarrelShape).visibility=View.GONE
            findViewById<TextView>(R.id.text7).visibility=View.GONE
            findViewById<EditText>(R.id.etAlcoholicStrength).visibility=View.GONE
            findViewById<View>(R.id.view4).visibility=View.GONE
            findViewById<TextView>(R.id.text8).visibility=View.GONE
            findViewById<EditText>(R.id.etWeight).visibility=View.GONE
            findViewById<TextView>(R.id.text9).visibility=View.GONE
            findViewById<EditText>(R.id.etNetContent).visibility=View.GONE
            findViewById<View>(R.id.view5).visibility=View.GONE
            findViewById<TextView>(R.id.text10).visibility=View.GONE
            findViewById<EditText>(R.id.etCondition).visibility=View.GONE
            findViewById<View>(R.id.view6).visibility=View.GONE

            findViewById<TextView>(R.id.jiukuanshuoming).text="酒款说明"
            findViewById<EditText>(R.id.etTextDetails).hint="请输入酒款说明，限170字"
            findViewById<EditText>(R.id.etStartingPrice).visibility=View.GONE
            findViewById<TextView>(R.id.text11).visibility=View.GONE
            findViewById<TextView>(R.id.text12).visibility=View.GONE
            findViewById<TextView>(R.id.text16).visibility=View.GONE
            // Besides being hidden, the starting price field cannot take input focus in this mode.
            findViewById<EditText>(R.id.etStartingPrice).setFocusable(false);

        }else{
            // The other mode keeps every field visible and only changes the page titles.
            findViewById<TextView>(R.id.tv_title_title).setText("我要快拍")
            findViewById<TextView>(R.id.tv_right_title).setText("快拍流程")

        }
        // The process page receives addType as its "type" extra.
        clickDelay(findViewById<TextView>(R.id.tv_right_title)){
            startActivity(Intent(this, LianXiActivity::class.java).putExtra("type", addType))

        }
        goodsId = intent.getStringExtra("goodsId") ?: ""
        // an empty entry stands for the add-picture slot
        imageListBanner.add("")
        imageListDetail.add("")
        // Each adapter is given the list object itself; the code below edits these lists in place
        // and then notifies the matching RecyclerView's adapter.
        findViewById<RecyclerView>(R.id.recyclerViewPic).adapter = MyImageAdapter(imageListBanner,true)
        findViewById<RecyclerView>(R.id.recyclerViewDetail).adapter = MyImageAdapter(imageListDetail,false)

        // tvXieYi's selected state is the agreement toggle. Each tap flips it, and commit refuses
        // to run while it is off.
        clickDelay(findViewById<TextView>(R.id.tvXieYi)) {
            findViewById<TextView>(R.id.tvXieYi).isSelected=!findViewById<TextView>(R.id.tvXieYi).isSelected
        }
        clickDelay(findViewById<TextView>(R.id.tvXieYiOfPaiMai)) {
            XieYiActivity.openMain(this, "3","拍卖协议")
        }
        // Runs after addType is set, because the request type is derived from it.
        getProportionByType()




        // The checks run in screen order and stop at the first failure with a toast, so one tap
        // shows at most one message.
        clickDelay(findViewById<TextView>(R.id.tvCommit)) {
            if (!findViewById<TextView>(R.id.tvXieYi).isSelected){
                CommonTools.toastShort("请阅读并同意相关协议！")
                return@clickDelay
            }

            // Each picture is prefixed with a comma and the first character is then dropped: [a,
            // b, ""] gives ",a,b", then "a,b". The "" add slot is skipped.
            var pictureStr=""
            for (path in imageListBanner){
                if (path.isNotEmpty()){
                    pictureStr+=",${path}"
                }
            }
            if (pictureStr.isNotEmpty())pictureStr= pictureStr.substring(1,pictureStr.length)
            // With no cover picture the string stays empty and nothing is sent.
            if (pictureStr==""){
                CommonTools.toastShort("请上传酒封面图")
                return@clickDelay
            }
            // The uploaded detail pictures, joined the same way; "" when there are none.
            val pictureDetails=imageListDetail.filter { it.isNotEmpty() }.joinToString(",")
            // The wine description is required in both modes.
            val textDetails=findViewById<EditText>(R.id.etTextDetails).text.toString()
            if (textDetails.isEmpty()){
                CommonTools.toastShort("请输入酒款说明！")
                return@clickDelay
            }
            // For addType 1 the detail fields are hidden, so fixed "暂无" text is sent in their
            // place, the starting price is "0", and an empty reserve price becomes "0". The detail
            // pictures are shown for both types and sent as they are.
            if(addType==1){
                var reservePrice=findViewById<EditText>(R.id.etReservePrice).text.toString()
                if (reservePrice.isEmpty())reservePrice="0"

                toAuction(pictureStr,"暂无","暂无","暂无","暂无","暂无","暂无","暂无","暂无","暂无","暂无","暂无",textDetails,pictureDetails,"0",reservePrice)
            }else{
                val reservePrice=findViewById<EditText>(R.id.etReservePrice).text.toString()
                if (reservePrice.isEmpty()){
                    CommonTools.toastShort("请输入保留价！")
                    return@clickDelay
                }
                val name=findViewById<EditText>(R.id.etName).text.toString()
                if (name.isEmpty()){
                    CommonTools.toastShort("请输入主标题！")
                    return@clickDelay
                }
                val subhead=findViewById<EditText>(R.id.etSubhead).text.toString()
                val pinPai=findViewById<EditText>(R.id.tvPinPai).text.toString()
                if (pinPai.isEmpty()){
                    CommonTools.toastShort("请输入品牌！")
                    return@clickDelay
                }
                val wineAge=findViewById<EditText>(R.id.etWineAge).text.toString()
                val barrelShape=findViewById<EditText>(R.id.etBarrelShape).text.toString()
                val weight=findViewById<EditText>(R.id.etWeight).text.toString()
                val condition=findViewById<EditText>(R.id.etCondition).text.toString()
                val origin=findViewById<EditText>(R.id.etOrigin).text.toString()
                val wineType=findViewById<EditText>(R.id.etWineType).text.toString()
                val alcoholicStrength=findViewById<EditText>(R.id.etAlcoholicStrength).text.toString()
                val netContent=findViewById<EditText>(R.id.etNetContent).text.toString()
                val startingPrice=findViewById<EditText>(R.id.etStartingPrice).text.toString()
                if (startingPrice.isEmpty()){
                    CommonTools.toastShort("请输入起拍价！")
                    return@clickDelay
                }
                    toAuction(pictureStr,name,subhead,pinPai,wineAge,barrelShape,weight,condition,origin,wineType,alcoholicStrength,netContent,textDetails,pictureDetails,startingPrice,reservePrice)
            }

        }
        // setFilters replaces the whole filter array of each price field, including any filters
        // set in the layout.
        findViewById<EditText>(R.id.etStartingPrice).setFilters(arrayOf(CashierInputFilter()))
        findViewById<EditText>(R.id.etReservePrice).setFilters(arrayOf(CashierInputFilter()))

        // The brand request's result only fills mBrandListM; no view is updated from it here.
        listBrand()

    }

    /**
     * Opens the gallery either to append images (isAdd, position -1) or to replace the one at
     * position with a single pick. isBanner picks which list, banner or detail, is changed.
     */
    fun selectPic(isAdd: Boolean, position: Int = -1,isBanner:Boolean) {
        // The count includes the add slot. With [a, b, ""] the limit is 10 - 3 = 7, which can take
        // the list to 9 pictures, the same cap the upload code keeps. Replacing a picture allows a
        // single pick.
        val maxNum = if (isAdd) (10 - if (isBanner) imageListBanner.size else imageListDetail.size) else 1
        PictureSelector.create(this)
            .openGallery(SelectMimeType.ofImage())
            .isDisplayCamera(true)
            .setMaxSelectNum(maxNum)
            .setImageEngine(GlideEngine())
            .setCropEngine(ImageFileCropEngine())
            .setPermissionDescriptionListener(MeOnPermissionDescriptionListener())
            .setPermissionDeniedListener(MeOnPermissionDeniedListener())
            .isPreviewImage(true)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>?) {
                    // The banner add slot is dropped before any result is compressed, so temporary
                    // names are appended right after the last picture. Replaced positions stay
                    // valid because the slot was last. The detail slot stays, and uploadFile's
                    // rebuild moves it back to the end.
                    if (isBanner) imageListBanner.remove("")
                    // Each pick is compressed and uploaded on its own, all with the same position;
                    // a cropped pick uses its crop output, and any other pick uses its real path.
                    result?.forEach {
                        lubanMethod(
                            FileUtils.getFileByPath(if (it.isCut) it.cutPath else it.realPath),
                            position,isBanner
                        )
                    }

                }

                override fun onCancel() {
                }
            })

    }

    /**
     * Compresses one picked file with Luban and hands the result to uploadFile. The progress
     * dialog opens when compression starts and closes when compression fails or the upload ends.
     */
    private fun lubanMethod(file: File, position: Int,isBanner:Boolean) {
        Luban.with(this)
            .load(file)
            .setCompressListener(object : OnCompressListener {

                override fun onStart() {
                    showProgressDialog()
                }

                override fun onSuccess(compressFile: File) {
                    // the file name holds the slot until the upload returns its url
                    if (isBanner) {
                        if (position==-1) {
                            imageListBanner.add(compressFile.name)
                        }
                        else {
                            imageListBanner.set(position,compressFile.name)
                        }
                    }


                    // Only the banner list gets a placeholder name; the detail list changes only
                    // after a successful upload.
                    uploadFile(compressFile, position,isBanner)

                }

                override fun onError(e: Throwable) {
                    cancelProgressDialog()

                }
            }).launch()

    }
    /**
     * Posts one compressed file as a multipart "file" part typed image/jpg. A returned url is
     * written into the chosen list, and a banner placeholder is found by the file's name.
     */
    private fun uploadFile(compressFile: File, position: Int,isBanner:Boolean) {

        val body = RequestBody.create("image/jpg".toMediaTypeOrNull(), compressFile)
        val imageBodyFile = MultipartBody.Part.createFormData("file", compressFile.name, body)
        mCompositeSubscription!!.add(
            retrofitService!!.uploadFile(imageBodyFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                        // A failed banner upload takes its temporary name out of the list and
                        // gives the add slot back.
                        if (isBanner) {
                            imageListBanner.remove(compressFile.name)
                            // The slot is added back only when it is missing and the list is under
                            // 9 entries, so a second failure in the same batch does not add
                            // another one.
                            if (imageListBanner.size<9 && !imageListBanner.contains("")) imageListBanner.add("")
                            findViewById<RecyclerView>(R.id.recyclerViewPic).adapter?.notifyDataSetChanged()
                        }
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        // string() reads the whole body at once; the text is kept so that both the
                        // status check and Gson work on the same json.
                        val json = responseBody.string()
                        CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val mUplodeFileResultM =
                                    Gson().fromJson(json, UplodeFileResultM::class.java)
                                val imageUrl = mUplodeFileResultM.url
                                // When the response has no url, neither list is changed.
                                if (imageUrl!=null) {
                                    if (isBanner) {
                                        if (position == -1) {
                                            // An appended pick is found by its temporary name,
                                            // because other picks from the same batch may sit
                                            // after it; indexOf takes the first entry with that
                                            // name.
                                            imageListBanner[imageListBanner.indexOf(compressFile.name)] = imageUrl
                                        } else {

                                            imageListBanner[position]=imageUrl
                                        }
                                        // The rebuild drops every "" entry and puts a single slot
                                        // back at the end while under 9 entries, e.g. [a, url]
                                        // becomes [a, url, ""].
                                        val imageListNew=ArrayList<String>()
                                        for (value in imageListBanner){
                                            if (value.isNotEmpty()) imageListNew.add(value)
                                        }
                                        imageListBanner.clear()
                                        imageListBanner.addAll(imageListNew)
                                        if (imageListBanner.size<9) imageListBanner.add("")
                                        findViewById<RecyclerView>(R.id.recyclerViewPic).adapter?.notifyDataSetChanged()
                                    }else{
                                        if (position == -1) {
                                            // The url lands after the old slot: [a, ""] becomes
                                            // [a, "", url], and the rebuild below turns that into
                                            // [a, url, ""].
                                            imageListDetail.add(imageUrl)
                                        } else {

                                            imageListDetail[position]=imageUrl
                                        }
                                        val imageListNew=ArrayList<String>()
                                        for (value in imageListDetail){
                                            if (value.isNotEmpty()) imageListNew.add(value)
                                        }
                                        imageListDetail.clear()
                                        imageListDetail.addAll(imageListNew)
                                        if (imageListDetail.size<9) imageListDetail.add("")
                                        findViewById<RecyclerView>(R.id.recyclerViewDetail).adapter?.notifyDataSetChanged()
                                    }


                                }
                            }
                        })
                    }
                })
        )

    }
    /**
     * Shows one cell per list entry: "" shows only the add icon, and any other entry hides the add
     * icon and shows flPic with the picture. isBanner routes every action to the cover list or the
     * detail list.
     */
    inner class MyImageAdapter(data: ArrayList<String>,var isBanner:Boolean) :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_add_image, data) {
        override fun convert(holder: BaseViewHolder, item: String) {
            val roundedImageView = holder.getView<RoundedImageView>(R.id.ivImage)
            val ivAddImage = holder.getView<ImageView>(R.id.ivAddImage)
            val ivDelete = holder.getView<ImageView>(R.id.ivDelete)
            holder.setGone(R.id.flPic, item == "")
                .setGone(R.id.ivAddImage, item != "")
            CommonTools.showGlideRoundedImage(this@AddOrEditGoodsActivity, item, roundedImageView)
            clickDelay(ivAddImage) {
                selectPic(true,-1,isBanner)
            }
            clickDelay(roundedImageView) {
                // layoutPosition is read at click time, so it follows the cell's place after
                // earlier removals.
                selectPic(false, holder.layoutPosition,isBanner)
            }
            clickDelay(ivDelete) {
                if(isBanner){
                    imageListBanner.removeAt(holder.layoutPosition)

                    findViewById<RecyclerView>(R.id.recyclerViewPic).adapter?.notifyItemRemoved(holder.layoutPosition)
                    // After a delete leaves fewer than 9 entries, a slot is added only if the last
                    // entry is a picture. With 9 pictures and no slot, deleting one leaves 8 and
                    // "" is appended; if the slot is already last, nothing changes.
                    if (imageListBanner.size<9){
                        val lastData = imageListBanner[imageListBanner.size - 1]
                        if (lastData.isNotEmpty()) {
                            imageListBanner.add("")
                            findViewById<RecyclerView>(R.id.recyclerViewPic).adapter?.notifyItemInserted(imageListBanner.size-1)

                        }
                    }
                }else{
                    // The detail list takes the same steps with its own RecyclerView.
                    imageListDetail.removeAt(holder.layoutPosition)
                    findViewById<RecyclerView>(R.id.recyclerViewDetail).adapter?.notifyItemRemoved(holder.layoutPosition)

                    if (imageListDetail.size<9){
                        val lastData = imageListDetail[imageListDetail.size - 1]
                        if (lastData.isNotEmpty()) {
                            imageListDetail.add("")
                            findViewById<RecyclerView>(R.id.recyclerViewDetail).adapter?.notifyItemInserted(imageListDetail.size-1)

                        }
                    }
                }
            }
        }

    }
    /**
     * Requests the brand list with an empty parameter map and appends the returned data to
     * mBrandListM.
     */
    private fun listBrand() {
        val hashMap= hashMapOf<String, Any>()


        mCompositeSubscription!!.add(retrofitService!!.listBrand(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                // As with every request here, both completion and error close the progress dialog.
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(responseBody: ResponseBody) {
                    val json = responseBody.string()
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val mModel = Gson().fromJson(json, BrandListM::class.java)
                            mBrandListM.addAll(mModel.data)
                        }
                    })
                }
            }))
    }

    /**
     * Fetches the fee percentage for the current mode and writes it into tvTiCheng.
     */
    private fun getProportionByType() {
        val hashMap= hashMapOf<String, Any>()
        // The server's type is the reverse of addType: mode 1 sends "2" and any other mode sends
        // "1".
        hashMap["type"] = if (addType==1) "2" else "1"

        mCompositeSubscription!!.add(retrofitService!!.getProportionByType(hashMap)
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

                override fun onNext(responseBody: ResponseBody) {
                    val json = responseBody.string()
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val mModel = Gson().fromJson(json, BaseHaveStringM::class.java)
                            if (mModel!=null){
                                // data is shown as the percent of the deal price charged as
                                // service fee, which the text says includes 3% personal income tax
                                // collected on the seller's behalf.
                                findViewById<TextView>(R.id.tvTiCheng).text="提示：平台将收取成交价  ${mModel.data}% 的服务费(含代收3%个人所得税)。"
                            }
                        }
                    })
                }
            }))
    }

    /**
     * Sends all form values in one map, together with addType as "type" and Constans.userId. On
     * success it shows a toast and closes the screen; otherwise the form stays as it is.
     */
    private fun toAuction(picture: String,name: String,subhead: String,brand: String,wineAge: String,barrelShape: String,weight: String,condition: String,origin: String,wineType: String,alcoholicStrength: String,netContent: String,textDetails: String,pictureDetails: String,startingPrice: String,reservePrice: String) {
        val hashMap= hashMapOf<String, Any>()
        // type is sent as the Int addType itself, unlike getProportionByType, which sends a mapped
        // string.
        hashMap["type"] = addType
        hashMap["userId"] = Constans.userId
        hashMap["picture"] = picture
        hashMap["name"] = name
        hashMap["subhead"] = subhead
        hashMap["brand"] = brand
        hashMap["wineAge"] = wineAge
        hashMap["barrelShape"] = barrelShape
        hashMap["weight"] = weight
        hashMap["condition"] = condition
        hashMap["origin"] = origin
        hashMap["wineType"] = wineType
        hashMap["alcoholicStrength"] = alcoholicStrength
        hashMap["netContent"] = netContent
        hashMap["textDetails"] = textDetails
        hashMap["pictureDetails"] = pictureDetails
        hashMap["startingPrice"] = startingPrice

        hashMap["reservePrice"] = reservePrice

        mCompositeSubscription!!.add(retrofitService!!.toAuction(hashMap)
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

                override fun onNext(responseBody: ResponseBody) {
                    val json = responseBody.string()
                    CommonTools.parsingReturnData(json, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            CommonTools.toastShort("提交成功")
                            finish()
                        }
                    })
                }
            }))
    }

}
