/*
 * Hosts a single auction list child page in a tab pager and keeps the sort and brand filters the
 * user picks, sending them to that child on every change. initData builds the pager first, because
 * updataFragment reads fragments[0] and would fail on an empty list. It then wires
 * pull-to-refresh, starts the brand fetch and sets the click handlers. Price and popularity
 * sorting each cycle through 0, 1 and 2, and picking one resets the other to 0. Checked entries in
 * the shared mBrandListM list are joined into the brand string.
 */
package com.lanlevan.auctionapp.fragment.neworder

import android.view.View

import androidx.fragment.app.Fragment

import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.BrandListM
import com.lanlevan.auctionapp.dialog.PinPaiDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay

import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_pai_mai_meiqi.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MeiQiPaiMaiFragment : BaseFragment() {
    private var fragments: ArrayList<Fragment> = ArrayList()
    override fun initData() {
        initViewPager()
        // Ends the refresh animation after 400 ms and resends the current filters to the child;
        // brands are not fetched again.
        smartRefreshLayout.setOnRefreshListener {
            it.finishRefresh(400)
            updataFragment()
        }
        smartRefreshLayout.setEnableLoadMore(false)
        listBrand()
        initViewClick()
    }

    /**
     * Comma-joined names of the checked brands, or empty when none are checked.
     */
    var brand = ""
    private var orderByPrice = 0 //0默认排序
    private var orderByBrowseNum = 0 //0默认排序
    /**
     * Only ever assigned false in this class, but still passed to the child on each refresh.
     */
    private var newBid = false
    private fun initViewClick() {
        // Shows or hides the llChuJia dropdown on each tap.
        tvMoRen.clickDelay {
            if (llChuJia.visibility == View.VISIBLE) {
                llChuJia.visibility = View.GONE
            } else {
                llChuJia.visibility = View.VISIBLE
            }
        }
        // Choosing the default option adds a check icon, resets the label, closes the dropdown and
        // refreshes; the two sort states are left as they are.
        tvIsMoRen.clickDelay {
            tvIsMoRen.isSelected = true
            tvIsMoRen.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_duigou), null)
            tvMoRen.text = "默认"
            newBid = false
            llChuJia.visibility = View.GONE
            updataFragment()
        }
        //人气
        tvReDu.clickDelay {
            // Each tap advances 0→1→2→0, so a third tap from 0 turns popularity sorting off again.
            when (orderByBrowseNum) {
                0 -> {
                    orderByBrowseNum = 1
                }
                1 -> {
                    orderByBrowseNum = 2
                }
                2 -> {
                    orderByBrowseNum = 0
                }
            }
            // Price sorting is cleared and restyled so only one sort is active; updataTvReDu then
            // restyles this view and refreshes the list.
            orderByPrice = 0
            tvJiaGe.setTextColor(resources.getColor(R.color.color_333))
            tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)
            updataTvReDu()
        }
        tvJiaGe.clickDelay {
            when (orderByPrice) {
                0 -> {
                    orderByPrice = 1
                }
                1 -> {
                    orderByPrice = 2
                }
                2 -> {
                    orderByPrice = 0
                }
            }
            // Mirror of the popularity handler: popularity sorting is cleared before updataTvPrice
            // restyles and refreshes.
            orderByBrowseNum = 0
            tvReDu.setTextColor(resources.getColor(R.color.color_333))
            tvReDu.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)

            updataTvPrice()
        }
        tvPinPai.clickDelay {
            // The dialog receives the same mBrandListM list that the callback reads isCheck flags
            // from; if listBrand has not returned yet, that list is empty.
            PinPaiDialog(requireContext(), mBrandListM, false).setOnClick(object : PinPaiDialog.OnClickLister {
                override fun onClick() {
                    brand = ""
                    var isBrandChecked = false
                    for (model in mBrandListM) {
                        for (bean in model.list) {
                            if (bean.isCheck) {
                                // With A and B checked this builds ",A,B", and the leading comma
                                // is cut below to give "A,B".
                                brand += "," + bean.name
                                isBrandChecked = true
                            }
                        }
                    }
                    if (brand.isNotEmpty()) {
                        brand = brand.substring(1)
                    }

                    // Highlights the brand tab only while at least one brand is checked.
                    if (isBrandChecked) {
                        tvPinPai.setTextColor(resources.getColor(R.color.color_DDA76B))
                        tvPinPai.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_xia_select), null)
                    } else {
                        tvPinPai.setTextColor(resources.getColor(R.color.color_333))
                        tvPinPai.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_xia), null)
                    }
                    updataFragment()
                }

            }).show()
        }
    }


    /**
     * State 0 shows grey text with the unselected icon, while 1 and 2 show the highlight colour
     * with different arrow icons; the list is then refreshed.
     */
    private fun updataTvReDu() {
        when (orderByBrowseNum) {
            0 -> {
                tvReDu.setTextColor(resources.getColor(R.color.color_333))
                tvReDu.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)
            }
            1 -> {
                tvReDu.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvReDu.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_xia), null)
            }
            2 -> {
                tvReDu.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvReDu.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_shang), null)
            }
        }
        updataFragment()
    }

    private fun updataTvPrice() {
        when (orderByPrice) {
            0 -> {
                tvJiaGe.setTextColor(resources.getColor(R.color.color_333))
                tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_noselect), null)
            }
            1 -> {
                tvJiaGe.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_xia), null)
            }
            2 -> {
                tvJiaGe.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.icon_select_shang), null)
            }
        }
        updataFragment()
    }

    /**
     * Casts the first page to MeiQiPaiMaiChildFragment, so initViewPager must have run and that
     * page must stay first.
     */
    fun updataFragment() {
        (fragments[0] as MeiQiPaiMaiChildFragment).refresh(orderByBrowseNum, orderByPrice, brand, newBid)
    }

    /**
     * Filled by listBrand and read by the brand dialog.
     */
    val mBrandListM = ArrayList<BrandListM.DataBean>()
    private fun listBrand() {
        val map = HashMap<String, Any>()
        // Sends an empty parameter map, runs the request on the io scheduler and handles the
        // result on the main thread; the subscription is tracked in mCompositeSubscription.
        mCompositeSubscription!!.add(
            retrofitService!!.listBrand(map).subscribeOn(Schedulers.io())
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
                        // The body is read into a string once, because an OkHttp response body can
                        // only be consumed one time.
                        val str = data.string()
                        CommonTools.parsingReturnData(str, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {

                                val brandListM = Gson().fromJson(str, BrandListM::class.java)
                                // Appends rather than replaces, so a second call would add the
                                // brands twice.
                                mBrandListM.addAll(brandListM.data)
                            }

                        })
                    }

                })
        )
    }

    /**
     * Builds a single tab, labelled "进行中", around one child page.
     */
    private fun initViewPager() {
        fragments.add(MeiQiPaiMaiChildFragment())
        viewPagerPaiMai.adapter = TabViewPagerAdapter(childFragmentManager, fragments, listOf("进行中"))
        tabLayout.setViewPager(viewPagerPaiMai)
        viewPagerPaiMai.offscreenPageLimit = 1
    }


    override fun initView() = R.layout.fragment_pai_mai_meiqi
}
