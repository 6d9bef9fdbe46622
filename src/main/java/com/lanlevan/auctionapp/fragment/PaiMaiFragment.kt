/*
 * Builds the auction screen with a search entry, a banner carousel, a brand filter dialog, two
 * sort toggles and three child list pages in a tabbed pager. initData wires the screen together,
 * and initViewPager must run first because updataFragment casts fragments[0..2] by index. The
 * filter state lives in four fields: browse sort, price sort, brand string and newBid. Every
 * change to it is pushed to all three child pages through updataFragment. Banner and brand data
 * load in parallel over RxJava, are checked by CommonTools.parsingReturnData and are then parsed
 * with Gson on the main thread.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.SearchActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.BannerListM
import com.lanlevan.auctionapp.bean.BrandListM
import com.lanlevan.auctionapp.dialog.PinPaiDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay
import com.youth.banner.loader.ImageLoader

import kotlinx.android.synthetic.main.fragment_pai_mai.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PaiMaiFragment : BaseFragment() {

    /**
     * Cycles 0→1→2→0 on each tvReDu tap. Tapping tvJiaGe resets it to 0, so at most one of the two
     * sorts is non-zero at a time.
     */
    private var orderByBrowseNum = 0//浏览量排序（0默认排序）
    /**
     * Same 0→1→2→0 cycle for tvJiaGe. Tapping tvReDu resets it to 0.
     */
    private var orderByPrice = 0//拍卖价格排序（0默认排序）
    /**
     * Comma-joined names of the checked brands, rebuilt on every dialog click and empty when none
     * is checked.
     */
    var brand = ""//品牌
    /**
     * Set only by the tvIsMoRen and tvIsXinJia options.
     */
    private var newBid = false//true最新出价，false默认

    /**
     * The order is fixed by initViewPager and relied on by the index casts in updataFragment.
     */
    private val fragments = ArrayList<Fragment>()
    /**
     * Cleared and refilled on each banner response, then read by initBanner.
     */
    val mBannerList = ArrayList<BannerListM.DataBean>()//轮播图数据
    /**
     * The same list instance is handed to PinPaiDialog, so the isCheck flags it changes are read
     * back here. Each brand response appends to it.
     */
    val mBrandListM = ArrayList<BrandListM.DataBean>()//品牌

    override fun initView(): Int = R.layout.fragment_pai_mai

    /**
     * initViewPager runs before any listener can fire, so the fragments list is filled before
     * updataFragment can index it.
     */
    override fun initData() {
        tvSearch.clickDelay {
            startActivity(
                Intent(requireContext(), SearchActivity::class.java)
                    .putExtra("type", "1")
            )
        }
        initViewPager()
        smartRefreshLayout.setOnRefreshListener {
            // Closes the pull indicator after 400 ms without waiting for the children, then
            // re-sends the current filters to them.
            it.finishRefresh(400)
            updataFragment()
        }
        // Only pull-to-refresh is used here; paging belongs to the child pages.
        smartRefreshLayout.setEnableLoadMore(false)
        // Both requests run concurrently, so banner and brand data can arrive in either order.
        selectPmCarouselList()
        listBrand()
        initViewClick()
    }

    private fun initViewClick() {
        tvMoRen.clickDelay {
            // Toggles the panel that holds the default and latest-bid options.
            if (llChuJia.visibility == View.VISIBLE) {
                llChuJia.visibility = View.GONE
            } else {
                llChuJia.visibility = View.VISIBLE
            }
        }
        // Marks default ordering with a check icon, clears the other option, relabels tvMoRen,
        // sets newBid false, hides the panel and refreshes the children.
        tvIsMoRen.clickDelay {
            tvIsMoRen.isSelected = true
            tvIsXinJia.isSelected = false
            tvIsMoRen.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                resources.getDrawable(R.mipmap.icon_duigou),
                null
            )
            tvIsXinJia.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            tvMoRen.text = "默认"
            newBid = false
            llChuJia.visibility = View.GONE
            updataFragment()
        }
        // Mirror of the default option, but sets newBid true.
        tvIsXinJia.clickDelay {
            tvIsMoRen.isSelected = false
            tvIsXinJia.isSelected = true
            tvIsXinJia.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                resources.getDrawable(R.mipmap.icon_duigou),
                null
            )
            tvIsMoRen.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            tvMoRen.text = "最新出价"
            newBid = true
            llChuJia.visibility = View.GONE
            updataFragment()
        }
        tvReDu.clickDelay {
            // Three taps go 0→1, 1→2 and 2→0. Any other value is left unchanged.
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
            // Resets the price sort and its look directly instead of calling updataTvPrice, so
            // only the single updataFragment inside updataTvReDu fires.
            orderByPrice = 0
            tvJiaGe.setTextColor(resources.getColor(R.color.color_333))
            tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                resources.getDrawable(R.mipmap.icon_noselect),
                null
            )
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
            // Resets the browse sort and its look the same way, leaving updataTvPrice as the only
            // refresh.
            orderByBrowseNum = 0
            tvReDu.setTextColor(resources.getColor(R.color.color_333))
            tvReDu.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                resources.getDrawable(R.mipmap.icon_noselect),
                null
            )
            updataTvPrice()
        }
        tvPinPai.clickDelay {
            PinPaiDialog(requireContext(), mBrandListM, false)
                .setOnClick(object : PinPaiDialog.OnClickLister {
                    override fun onClick() {
                        // Starts empty and appends ",name" for each checked item across every
                        // group. For example, checking X and Y gives ",X,Y", and the substring
                        // below trims it to "X,Y".
                        brand = ""
                        var isBrandChecked = false
                        for (model in mBrandListM) {
                            for (bean in model.list) {
                                if (bean.isCheck) {
                                    brand += ",${bean.name}"
                                    isBrandChecked = true
                                }
                            }
                        }
                        if (brand.isNotEmpty()) {
                            brand = brand.substring(1)
                        }
                        // The highlight follows whether any item was checked, not the final
                        // string.
                        if (isBrandChecked) {
                            tvPinPai.setTextColor(resources.getColor(R.color.color_DDA76B))
                            tvPinPai.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                resources.getDrawable(R.mipmap.icon_xia_select),
                                null
                            )
                        } else {
                            tvPinPai.setTextColor(resources.getColor(R.color.color_333))
                            tvPinPai.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                resources.getDrawable(R.mipmap.icon_xia),
                                null
                            )
                        }
                        // Refreshes the children whenever the dialog reports a click, even if
                        // nothing changed.
                        updataFragment()
                    }
                }).show()
        }
    }

    //更新热度排序显示
    private fun updataTvReDu() {
        // State 0 shows grey text with icon_noselect, 1 shows accent text with icon_select_xia and
        // 2 shows accent text with icon_select_shang. The children are then refreshed with the new
        // value.
        when (orderByBrowseNum) {
            0 -> {
                tvReDu.setTextColor(resources.getColor(R.color.color_333))
                tvReDu.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    resources.getDrawable(R.mipmap.icon_noselect),
                    null
                )
            }
            1 -> {
                tvReDu.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvReDu.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    resources.getDrawable(R.mipmap.icon_select_xia),
                    null
                )
            }
            2 -> {
                tvReDu.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvReDu.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    resources.getDrawable(R.mipmap.icon_select_shang),
                    null
                )
            }
        }
        updataFragment()
    }

    //更新拍品价格排序显示
    private fun updataTvPrice() {
        // Same mapping as updataTvReDu, applied to the price control.
        when (orderByPrice) {
            0 -> {
                tvJiaGe.setTextColor(resources.getColor(R.color.color_333))
                tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    resources.getDrawable(R.mipmap.icon_noselect),
                    null
                )
            }
            1 -> {
                tvJiaGe.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    resources.getDrawable(R.mipmap.icon_select_xia),
                    null
                )
            }
            2 -> {
                tvJiaGe.setTextColor(resources.getColor(R.color.color_DDA76B))
                tvJiaGe.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    resources.getDrawable(R.mipmap.icon_select_shang),
                    null
                )
            }
        }
        updataFragment()
    }

    //更新Fragment
    fun updataFragment() {
        (fragments[0] as PaiMaiChildingFragment).refresh(
            orderByBrowseNum,
            orderByPrice,
            brand,
            newBid
        )
        (fragments[1] as PaiMaiChildStartFragment).refresh(
            orderByBrowseNum,
            orderByPrice,
            brand,
            newBid
        )
        (fragments[2] as PaiMaiChildEndFragment).refresh(
            orderByBrowseNum,
            orderByPrice,
            brand,
            newBid
        )
    }

    //获取轮播图
    private fun selectPmCarouselList() {
        // The banner request sends type = 2.
        val map = HashMap<String, Any>()
        map["type"] = 2
        // The subscription is kept in the shared mCompositeSubscription. The request runs on an IO
        // thread and its callbacks run on the main thread, so views can be touched there. The `!!`
        // throws if either base field is null.
        mCompositeSubscription!!.add(
            retrofitService!!.selectPmCarouselList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // A failure is only printed, so the current banner stays as it was.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read into s once and reused by the success callback below.
                        val s = data.string()
                        CommonTools.parsingReturnData(
                            s,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    // Gson parsing happens only after parsingReturnData reports
                                    // success.
                                    val datas = Gson().fromJson(s, BannerListM::class.java).data
                                    mBannerList.clear()
                                    mBannerList.addAll(datas)
                                    // The carousel is rebuilt from the refreshed list on every
                                    // successful response.
                                    initBanner()
                                }
                            }
                        )
                    }

                    override fun onCompleted() {}
                })
        )
    }

    //获取品牌列表
    private fun listBrand() {
        // The brand list is requested with no parameters.
        val map = HashMap<String, Any>()
        mCompositeSubscription!!.add(
            retrofitService!!.listBrand(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    // The progress dialog is cancelled on both terminal paths, completion and
                    // error.
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val s = data.string()
                        CommonTools.parsingReturnData(
                            s,
                            object : CommonTools.OnParsingReturnListener {
                                override fun onParsingSuccess() {
                                    val datas = Gson().fromJson(s, BrandListM::class.java).data
                                    // Appends without clearing first.
                                    mBrandListM.addAll(datas)
                                }
                            }
                        )
                    }
                })
        )
    }

    //初始化轮播图
    fun initBanner() {
        // URLs keep the order of mBannerList. A null picture becomes the text "null".
        val imageUrl = ArrayList<String>()
        for (bean in mBannerList) {
            imageUrl.add("${bean.picture}")
        }
        // Each slide is shown for 3000 ms.
        banner.setDelayTime(3000)
        banner.setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                // The `!!` throws if the banner passes a null context or view.
                CommonTools.showGlideImage(context!!, "$path", imageView!!)
            }
        })
            .setImages(imageUrl)
            .start()
    }

    private fun initViewPager() {
        // Indices 0 to 2 here must match both the tab titles below and the casts in
        // updataFragment.
        fragments.add(PaiMaiChildingFragment())//进行中
        fragments.add(PaiMaiChildStartFragment())//待开始
        fragments.add(PaiMaiChildEndFragment())//已结束
        viewPagerPaiMai.adapter = TabViewPagerAdapter(
            childFragmentManager,
            fragments,
            listOf("进行中", "待开始", "已结束")
        )
        tabLayout.setViewPager(viewPagerPaiMai)
        // With three pages, a limit of 3 keeps every child attached, so refresh calls reach all of
        // them.
        viewPagerPaiMai.offscreenPageLimit = 3
    }


}
