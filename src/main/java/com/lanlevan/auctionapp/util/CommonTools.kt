/*
 * Static helpers for countdown fields, phone and money checks, install checks, response parsing
 * that calls back on success, request bodies with a page size of 20, cent and yuan conversion,
 * Glide loading, and a search history. The history helpers read the list through
 * getSearchHistoryList, change it, then write it back as JSON to Constans.searchHistory.
 */
package com.lanlevan.auctionapp.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.MyApp
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.bean.BaseM
import com.lanlevan.auctionapp.bean.LoginResultM

import java.text.DecimalFormat
import java.util.regex.Pattern

class CommonTools {

    companion object{

        /**
         * Whole days, zero-padded to two digits: 90061000 ms gives "01"; 100 days or more gives
         * three or more digits.
         */
        fun getTian(millis: Long):String{
            var content = (millis/1000/3600/24).toString()
            if (content.length==1)content = "0"+content
            return content
        }

        /**
         * Hours left after whole days: 90061000 ms is 90061 s, which is 25 h, and 25 % 24 gives
         * "01".
         */
        fun getXiaoShi(millis: Long):String{
            var content = (millis/1000/3600%24).toString()
            if (content.length==1)content = "0"+content
            return content
        }

        /**
         * Minutes within the hour: 90061 % 3600 is 61, and 61 / 60 gives "01"; getMiao takes 61 %
         * 60, also "01".
         */
        fun getFen(millis: Long):String{
            var content = (millis/1000%3600/60).toString()
            if (content.length==1)content = "0"+content
            return content
        }

        fun getMiao(millis: Long):String{
            var content = (millis/1000%3600%60).toString()
            if (content.length==1)content = "0"+content
            return content
        }

        fun toastShort(showStr:String){
            Toast.makeText(MyApp.context, showStr,Toast.LENGTH_SHORT).show()
        }

        fun changeUserInfo(userBean: LoginResultM.DataBean){
            Constans.userInfo = Gson().toJson(userBean)
        }

        /**
         * Masks the fourth to seventh digits: "13812345678" gives "138****5678". Input of 10 or
         * fewer chars gives an empty string, and chars past the eleventh are dropped.
         */
        fun changPhoneNumber(phoneNumber: String): String {
            val buffer = StringBuffer()
            return if (phoneNumber.length > 10) {
                val prefix = phoneNumber.substring(0, 3)
                buffer.append(prefix)
                val middle = phoneNumber.substring(3, 7)
                buffer.append(middle.replace(middle, "****"))
                val lastFour = phoneNumber.substring(7, 11)
                buffer.append(lastFour).toString()
            } else ""
        }

        fun isEmpty(str: String): Boolean {
            // The literal text "null", in any case, also counts as empty.
            if (TextUtils.isEmpty(str) || str.equals("null", ignoreCase = true))
                return true
            return false
        }

        fun isMobileNumber(mobile: String): Boolean {
            // Runs before the pattern, so only 11-char input is matched.
            if (mobile.length != 11) {
                return false
            }

            val p = Pattern.compile("^((1[3|5|6|7|8|9][0-9])|(14[5|7])|(17[0|1|6|7|8]))\\d{8}$")
            return p.matcher(mobile).matches()
        }

        fun isMoney(money: String): Boolean {
            // The integer part is 0 or has no leading zero, with at most two decimals: "0.5" and
            // "1." match, "01" and "1.234" don't.
            val p = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$")
            return p.matcher(money).matches()
        }

        fun isWeixinAvilible(context: Context): Boolean {
            val packageManager = context.packageManager// 获取packagemanager
            // Scans every installed package for one fixed package name; flag 0 asks for no extra
            // package details.
            val pinfo = packageManager.getInstalledPackages(0)// 获取所有已安装程序的包信息
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                if (pn == "com.tencent.mm") {
                    return true
                }
            }
            return false
        }

        fun isAliPayInstalled(context: Context): Boolean {
            // True when some installed activity can handle this scheme URI.
            val uri = Uri.parse("alipays://platformapi/startApp")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val componentName = intent.resolveActivity(context.packageManager)
            return componentName != null
        }

        fun isAvilible(context: Context, packageName: String): Boolean {
            val packageManager = context.packageManager

            val pinfo = packageManager.getInstalledPackages(0)
            val pName = ArrayList<String>()
            for (pi in pinfo) {
                pName.add(pi.packageName)
            }
            return pName.contains(packageName)
        }


        fun parsingPayReturnData(string: String, parsingReturnListener: OnParsingReturnListener) {
            // Reads status, not code as parsingReturnData does; any other status does nothing.
            val baseM = Gson().fromJson(string, BaseM::class.java)
            if (baseM.status.equals("200"))
                parsingReturnListener.onParsingSuccess()
        }

        fun parsingReturnData(string: String, parsingReturnListener: OnParsingReturnListener) {
            val baseM = Gson().fromJson(string, BaseM::class.java)
            // Codes "0" and "-1" are also treated as success. Any other code shows msg as a toast,
            // and only if msg is there and not empty.
            when (baseM.code) {
                "200" -> parsingReturnListener.onParsingSuccess()
                "0", "-1" -> parsingReturnListener.onParsingSuccess()
                else -> if (!baseM.msg.isNullOrEmpty()) Toast.makeText(MyApp.context, "" + baseM.msg, Toast.LENGTH_SHORT).show()

            }
        }

        fun getBodyMapForParams(paramsMap: Map<String, Any>): Map<String, Map<String, Any>> {
            val map: MutableMap<String, Map<String, Any>> = HashMap()
            map["params"] = paramsMap
            return map
        }

        //paramsMap pageNo
        fun getBodyMapForParamsAndPage(paramsMap: Map<String, Any>, pageNo: Int): Map<String, Map<String, Any>> {
            val map: MutableMap<String, Map<String, Any>> = HashMap()
            val pageMap: MutableMap<String, Any> = HashMap()
            pageMap["pageSize"] = 20
            pageMap["pageNo"] = pageNo

            if (paramsMap.isNotEmpty()) map["params"] = paramsMap
            map["page"] = pageMap
            return map
        }

        //params pageNo
        fun getBodyMapForPage(params: Any, pageNo: Int): Map<String, Any> {
            val bodyMap: MutableMap<String, Any> = HashMap()
            val pageMap: MutableMap<String, Any> = HashMap()
            pageMap["pageSize"] = 20
            pageMap["pageNo"] = pageNo

            bodyMap["params"] = params
            bodyMap["page"] = pageMap
            return bodyMap
        }

        fun stringtoBitmap(string: String): Bitmap? {
            //将字符串转换成Bitmap类型
            var bitmap: Bitmap? = null
            // Bad Base64 throws and is caught, leaving null; bytes that are not an image make
            // decodeByteArray return null too.
            try {
                val bitmapArray=Base64.decode(string, Base64.DEFAULT);
                bitmap= BitmapFactory.decodeByteArray(bitmapArray,0,bitmapArray.size)
            } catch (e: Exception) {
                e.printStackTrace()

            }
            return bitmap
        }

        /**
         * Divides by 100.0 and keeps two decimals: 1234 gives "12.34", 5 gives "0.05".
         */
        fun centToYuan(amount :Int) :String{
            //1、格式化小数
            val df = DecimalFormat("######0.00")
            //2、返回保留两位小数的值
            return (df.format(amount/ 100.0)).toString()
        }

        fun yuanToCent(amount :String) :Int{
            //1、格式化小数
            val df = DecimalFormat("######0")
            //2、返回取整后的分值
            return df.format((amount.toDouble() * 100)).toInt()

        }

        /*Glide加载网络圆角*/
        fun showGlideRoundedImage(context: Context, url:String?, image: RoundedImageView, errorResoure:Int = R.mipmap.ic_launcher){
            // A null url is passed on as the text "null"; errorResoure is shown when the load
            // fails.
            val options = RequestOptions()
                    .error(errorResoure)
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

            Glide.with(context)
                    .load(url.toString())
                    .apply(options)
                    .into(image)
        }

        fun showVideoUrlRoundedImage(context: Context, url:String?, image: RoundedImageView, errorResoure:Int = R.mipmap.ic_launcher){
            // Takes the frame at 1,000,000 microseconds, one second into the video, as the still;
            // these options become the request manager's defaults rather than being applied to
            // this request alone.
            val options = RequestOptions().frame(1000000).centerCrop().error(errorResoure)
            Glide.with(context)
                    .setDefaultRequestOptions(options)
                    .load(url.toString())
                    .into(image)
        }


        /*Glide加载网络图片*/
        fun showGlideImage(context: Context, url:String?, image: ImageView, errorResoure:Int = R.mipmap.ic_launcher){
            val options = RequestOptions()
                    .error(errorResoure)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

            Glide.with(context)
                    .load(url.toString())
                    .apply(options)
                    .into(image)
        }

        fun addSearchHistory(bean:String) {
            // Empty text is ignored; a term already stored is neither added again nor moved, and a
            // new term goes to index 0.
            if (bean.isEmpty()) return
            val historyList = getSearchHistoryList()
            if (!historyList.contains(bean)){
                historyList.add(0,bean)
            }
            // Each call adds at most one term, so dropping index 50 at 51 items caps the list at
            // 50 by removing the oldest.
            if (historyList.size == 51) {//缓存数量
                historyList.removeAt(50)
            }
            Constans.searchHistory = Gson().toJson(historyList)
        }

        fun deleteSearchHistory(position: Int) {
            val historyList = getSearchHistoryList()
            // Throws IndexOutOfBoundsException when position is outside the list.
            historyList.removeAt(position)
            // Removing the last term clears the stored value instead of saving an empty JSON
            // array.
            if (historyList.size > 0) {
                Constans.searchHistory = Gson().toJson(historyList)
            } else {
                clearSearchHistory()
            }
        }

        fun clearSearchHistory() {
            Constans.searchHistory = ""
        }

        fun getSearchHistoryList():ArrayList<String> {
            // An empty stored value yields a new empty list; otherwise Gson rebuilds it using a
            // TypeToken for the generic type.
            if (Constans.searchHistory == "") {
                return ArrayList()
            } else {
                return Gson().fromJson<ArrayList<String>>(Constans.searchHistory,
                        object : TypeToken<ArrayList<String>>() {}.type)
            }
        }
    }

    /**
     * Called by the parsing helpers only when a response counts as successful.
     */
    interface OnParsingReturnListener {
        fun onParsingSuccess()
    }
}
