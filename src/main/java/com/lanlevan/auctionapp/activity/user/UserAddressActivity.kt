/*
 * Shows the current user's shipping addresses in a list and lets the user delete one, set or clear
 * a default, open the add or edit screen, or tap a row to hand that address back to the calling
 * screen. Every server call runs on the IO scheduler and delivers on the main thread. Only when
 * CommonTools.parsingReturnData reports success does a handler change mDataList, which is the same
 * list object the adapter displays, and then notify the adapter and refresh the empty view.
 * Adapter click handlers pass the row's current layout position, which indexes mDataList when each
 * request is built and again in its success handler.
 */
package com.lanlevan.auctionapp.activity.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.AddressListM
import com.lanlevan.auctionapp.event.AddOrDeleteAddressEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import java.util.ArrayList

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UserAddressActivity : BaseActivity() {


    /**
     * MyAdapter receives this exact instance, so the handlers below edit it in place
     * (clear/addAll, removeAt, status changes) and only need to notify the adapter afterwards.
     */
    private val mDataList = arrayListOf<AddressListM.DataBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_address)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "收货地址"

        findViewById<TextView>(R.id.tvAdd).clickDelay {
            goAddOrEditAddress(true, null)
        }
        findViewById<TextView>(R.id.tvAddTwo).clickDelay {
            goAddOrEditAddress(true, null)
        }
        // The list is still empty at this point, so the empty view stays visible until the first
        // fetch in onResume fills the list.
        updateEmpty()
        findViewById<RecyclerView>(R.id.recyclerViewAddress).apply {
            adapter = MyAdapter(mDataList)
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate reloads the list every time the screen comes back
        // into view, including after returning from AddOrEditAddressActivity.
        selectPmConsigneeList()
    }

    // 查询当前用户收货地址列表
    private fun selectPmConsigneeList() {
        val hashMap = hashMapOf<String, Any>()
        hashMap["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.selectPmConsigneeList(hashMap)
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

                    override fun onNext(data: ResponseBody) {
                        // The body can be read only once, so the string is kept and used both for
                        // the status check and for the Gson parse.
                        val str = data.string()
                        CommonTools.parsingReturnData(str,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val addressList = Gson().fromJson(str, AddressListM::class.java).data
                                    // Clearing and refilling, instead of assigning a new list,
                                    // keeps the adapter bound to the same data object.
                                    mDataList.clear()
                                    mDataList.addAll(addressList)
                                    updateEmpty()
                                    findViewById<RecyclerView>(R.id.recyclerViewAddress).adapter?.notifyDataSetChanged()
                                }

                            })
                    }


                }))
    }

    // 删除个人收货地址
    private fun deletePmConsigneeById(position: Int) {
        // The position comes from the row that was tapped and is used twice: for the id sent to
        // the server, and later for removeAt once the server reports success.
        val hashMap = hashMapOf<String, Any>()
        hashMap["consigneeId"] = mDataList[position].id ?: ""
        mCompositeSubscription!!.add(
            retrofitService!!.deletePmConsigneeById(hashMap)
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

                    override fun onNext(data: ResponseBody) {
                        val str = data.string()
                        CommonTools.parsingReturnData(str,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    // Removing by index and calling notifyItemRemoved updates only
                                    // that row, not the whole list.
                                    mDataList.removeAt(position)
                                    findViewById<RecyclerView>(R.id.recyclerViewAddress).adapter?.notifyItemRemoved(
                                        position
                                    )
                                    // Sends AddOrDeleteAddressEvent so any EventBus subscriber can
                                    // react to the deleted address.
                                    EventBus.getDefault().post(AddOrDeleteAddressEvent())
                                    updateEmpty()
                                }

                            })
                    }


                }))
    }

    //设置默认收货地址
    fun defaultConsignee(position: Int, status: String) {
        // Status "1" marks the default address and "0" marks a normal one, which matches how
        // convert draws the default marker and the selected state.
        val hashMap = hashMapOf<String, Any>()
        hashMap["consigneeId"] = mDataList[position].id ?: ""
        hashMap["status"] = status
        hashMap["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.defaultConsignee(hashMap)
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

                    override fun onNext(data: ResponseBody) {
                        val str = data.string()
                        CommonTools.parsingReturnData(str,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    // The tapped row takes the sent status and every other row is
                                    // forced to "0", so at most one row stays default. For
                                    // example, with three rows, tapping row 1 while it is
                                    // unselected sends "1", and the statuses become "0","1","0".
                                    // Tapping it again sends "0", and all three become "0".
                                    mDataList.forEachIndexed { i, bean ->
                                        if (i != position) {
                                            bean.status = "0"
                                        } else {
                                            bean.status = status
                                        }
                                    }
                                    findViewById<RecyclerView>(R.id.recyclerViewAddress).adapter?.notifyDataSetChanged()
                                }

                            })
                    }


                }))
    }

    //判断列表是否为空
    fun updateEmpty() {
        // The empty layout is shown only when no address is loaded and is hidden as soon as at
        // least one exists.
        if (mDataList.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.llEmpty).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.llEmpty).visibility = View.GONE
        }
    }

    //添加或编辑地址
    fun goAddOrEditAddress(isAdd: Boolean, addressBean: AddressListM.DataBean?) {
        val intent = Intent(this@UserAddressActivity, AddOrEditAddressActivity::class.java)
        intent.putExtra("isAdd", isAdd)
        // The bean goes into the intent only when editing. In the add case the addressBean
        // argument is ignored, so callers pass null.
        if (!isAdd) {
            intent.putExtra("addressBean", addressBean)
        }
        startActivity(intent)
    }


    /**
     * Binds each AddressListM.DataBean to item_address and sends row clicks back to the activity's
     * methods.
     */
    inner class MyAdapter(data: ArrayList<AddressListM.DataBean>) :
        BaseQuickAdapter<AddressListM.DataBean, BaseViewHolder>(R.layout.item_address, data) {

        override fun convert(
            holder: BaseViewHolder,
            item: AddressListM.DataBean
        ) {
            val tvSetMoRen: TextView = holder.getView(R.id.tvSetMoRen)
            val tvDelete: TextView = holder.getView(R.id.tvDelete)
            // The default marker is hidden when status is "0". The address line joins district and
            // consigneeAddress with no separator.
            holder.setGone(R.id.ivMoRen, item.status == "0").setText(
                R.id.tv_username,
                item.consigneeName
            ).setText(R.id.tvUserPhone, item.consigneeTel)
                .setText(
                    R.id.tvUserAddress,
                    item.district + item.consigneeAddress
                )
                .setText(R.id.tv_username, item.consigneeName)
            // The selected state mirrors the default status, so a click sends the opposite value:
            // "0" clears a default and "1" sets one.
            tvSetMoRen.isSelected = item.status == "1"
            tvSetMoRen.clickDelay {
                // layoutPosition is read when the click happens, not when the row is bound, so the
                // index still matches mDataList after earlier deletions have shifted the rows.
                defaultConsignee(holder.layoutPosition, if (tvSetMoRen.isSelected) "0" else "1")
            }
            tvDelete.clickDelay {
                deletePmConsigneeById(holder.layoutPosition)
            }
            holder.getView<View>(R.id.ivEditAddress).clickDelay {
                goAddOrEditAddress(false, item)
            }
            // The whole row acts as a picker: a caller that started this screen for a result gets
            // the tapped address under the "bean" extra.
            holder.getView<View>(R.id.llAll).clickDelay {
                // 将声明好的intent向调用此Activity的页面中传递
                setResult(Activity.RESULT_OK, Intent().putExtra("bean", item))
                finish()
            }

        }
    }


}
