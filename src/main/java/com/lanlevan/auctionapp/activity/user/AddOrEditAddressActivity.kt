/*
 * Lets the user create a delivery address or edit an existing one, depending on the "isAdd" intent
 * extra. In edit mode, the serialized address bean from the intent fills the form and supplies the
 * record id and the starting default flag. The toggle keeps the shared status field at "0" or "1",
 * and a city picker writes the chosen region into the region text view. On submit, the form checks
 * that all four fields are non-empty, then sends an insert or an update request through the base
 * class's Retrofit service, and closes the screen once the reply parses as a success.
 */
package com.lanlevan.auctionapp.activity.user

import android.os.Bundle
import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.citywheel.CityConfig
import com.lljjcoder.style.citypickerview.CityPickerView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.AddressListM
import com.lanlevan.auctionapp.event.AddOrDeleteAddressEvent
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.util.CommonTools.Companion.parsingReturnData
import com.lanlevan.auctionapp.util.CommonTools.Companion.toastShort
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.activity_add_or_edit_address.*
import org.greenrobot.eventbus.EventBus
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import okhttp3.ResponseBody

class AddOrEditAddressActivity : BaseActivity() {
    private var isAdd:Boolean = true
    /**
     * Default-address flag sent with both requests: "1" while the toggle is on, otherwise "0".
     * Edit mode seeds it from the stored address, using "0" when that status is null.
     */
    private var status = "0"
    /**
     * Assigned only in edit mode. updateUI and updatePmConsignee are the only readers, and both
     * run only when isAdd is false, so add mode never reads it before it is set.
     */
    private lateinit var addressBean:AddressListM.DataBean
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_address)

        iv_back_title.clickDelay {
            finish()
        }

        // A missing extra falls back to true, so callers that pass nothing get add mode.
        isAdd = intent.getBooleanExtra("isAdd",true)

        tv_title_title.text = if(isAdd) "新增收货地址" else "编辑收货地址"

        if(!isAdd){
            addressBean = intent.getSerializableExtra("addressBean") as AddressListM.DataBean
            status = addressBean.status ?: "0"
            updateUI()
        }
        //默认
        tbMoRen.setOnToggleChanged {

                status = if(it) "1" else "0"
        }
        // This runs after the edit-mode status is loaded, so the toggle shows the stored flag. In
        // add mode status is still "0", so the toggle starts off.
        if(status == "0"){
            tbMoRen.setToggleOff(true)
        }else{
            tbMoRen.setToggleOn(true)
        }

        //地址
        val cityPickerView = CityPickerView()
        cityPickerView.init(this)
        //添加默认的配置，不需要自己定义
        cityPickerView.setConfig(CityConfig.Builder().province("河南省").city("郑州市").district("中原区").build())
        // The listener is attached on each click, after the picker is shown. Each selection
        // replaces the region text with the province, city and district beans' string forms joined
        // by spaces.
        tvQuYu.clickDelay {
            cityPickerView.showCityPicker()

            cityPickerView.setOnCityItemClickListener(object : OnCityItemClickListener() {
                override fun onSelected(province: ProvinceBean, city: CityBean, district: DistrictBean) {
                    super.onSelected(province, city, district)
                    tvQuYu.text = "$province $city $district"
                }
            })
        }

        // Fields are checked in form order, and the first empty one stops the submit with its own
        // toast. The phone is only checked for being non-empty, not for its format.
        tvCommit.clickDelay {
            val consigneeName = etUserName.text.toString()
            if(consigneeName.isEmpty()){
                toastShort("请输入姓名")
                return@clickDelay
            }
            val consigneeTel = etUserPhone.text.toString()
            if(consigneeTel.isEmpty()){
                toastShort("请输入联系电话")
                return@clickDelay
            }
            // The region comes either from the picker or, in edit mode, from the stored address
            // copied by updateUI.
            val district = tvQuYu.text.toString()
            if(district.isEmpty()){
                toastShort("请选择所在地")
                return@clickDelay
            }
            val address = etAddressDetail.text.toString()
            if(address.isEmpty()){
                toastShort("请输入详细地址")
                return@clickDelay
            }
            if(isAdd){
                insertPmConsignee(consigneeName,consigneeTel,district,address)
            }else{
                updatePmConsignee(consigneeName,consigneeTel,district,address)
            }

        }
    }

    /**
     * Copies the stored name, phone, region and detail into the form so the user edits the
     * existing values rather than retyping them.
     */
    private fun updateUI() {
        etUserName.setText(addressBean.consigneeName.toString())
        etUserPhone.setText(addressBean.consigneeTel.toString())
        tvQuYu.text = addressBean.district.toString()
        etAddressDetail.setText(addressBean.consigneeAddress.toString())

    }

    /**
     * The body pairs the current user id from Constans with the form values and status. The
     * request runs on the io scheduler and its callbacks on the main thread, and the subscription
     * goes into mCompositeSubscription together with the activity's other subscriptions.
     */
    private fun insertPmConsignee(consigneeName: String, consigneeTel: String, district: String, consigneeAddress: String){
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        map["consigneeName"] = consigneeName
        map["consigneeTel"] = consigneeTel
        map["district"] = district
        map["consigneeAddress"] = consigneeAddress
        map["status"] = status
        mCompositeSubscription!!.add(
                retrofitService!!.insertPmConsignee(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ResponseBody> {
                            override fun onCompleted() {
                                cancelProgressDialog()
                            }

                            // An error only logs its stack trace and dismisses the dialog, so the
                            // screen stays open and the user can submit again.
                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                cancelProgressDialog()
                            }

                            override fun onNext(responseBody: ResponseBody) {
                                val data = responseBody.string()
                                // parsingReturnData decides from the raw response text whether the
                                // call succeeded. Only on success does this listener post
                                // AddOrDeleteAddressEvent to EventBus subscribers and then close
                                // the screen.
                                parsingReturnData(data,object :CommonTools.OnParsingReturnListener{
                                    override fun onParsingSuccess() {
                                        toastShort("新增地址成功")
                                        EventBus.getDefault().post(AddOrDeleteAddressEvent())
                                        finish()
                                    }

                                })
                            }
                        })
        )
    }

    /**
     * Identifies the record by the edited address's id rather than the user id, sending an empty
     * string when that id is null. The status comes from the toggle as it stands at submit time.
     */
    private fun updatePmConsignee(consigneeName: String, consigneeTel: String, district: String, consigneeAddress: String){
        val map = HashMap<String, Any>()
        map["id"] = addressBean.id ?: ""
        map["consigneeName"] = consigneeName
        map["consigneeTel"] = consigneeTel
        map["district"] = district
        map["consigneeAddress"] = consigneeAddress
        map["status"] = status
        mCompositeSubscription!!.add(
                retrofitService!!.updatePmConsignee(map)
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
                                val data = responseBody.string()
                                parsingReturnData(data,object :CommonTools.OnParsingReturnListener{
                                    // Unlike the insert path, this success posts no EventBus
                                    // event. It only shows a toast and closes.
                                    override fun onParsingSuccess() {
                                        toastShort("新增地址成功")
                                        finish()
                                    }

                                })
                            }
                        })
        )
    }
}
