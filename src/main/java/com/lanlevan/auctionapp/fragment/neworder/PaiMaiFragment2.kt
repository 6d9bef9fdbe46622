/*
 * Builds the new auction screen: a search entry, two account shortcuts, a three-tab pager and a
 * server-fed image carousel. The search shortcut always opens SearchActivity. The two account
 * shortcuts first check Constans.isLogin() and fall back to the password login screen. initData
 * builds the pager right away, while the carousel fills in later when the request returns. On a
 * successful parse, selectPmCarouselList replaces mBannerList and calls initBanner, which feeds
 * the pictures to the banner; a tap on a slide looks up the same list by position.
 */
package com.lanlevan.auctionapp.fragment.neworder

import android.content.Context
import android.content.Intent
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.ImageActivity
import com.lanlevan.auctionapp.activity.SearchActivity
import com.lanlevan.auctionapp.activity.user.GuanZhuListActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.activity.user.OrderActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.BannerListM
import com.lanlevan.auctionapp.fragment.PaiMaiChildEndFragment
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay
import com.youth.banner.loader.ImageLoader

import kotlinx.android.synthetic.main.fragment_pai_mai2.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 拍卖新版
 * */
class PaiMaiFragment2 : BaseFragment() {
    /**
     * Pages in tab order, matching the titles in initViewPager; the adapter receives this same
     * list instance.
     */
    private val fragments = ArrayList<Fragment>()// ViewPage嵌套的fragmet
    /**
     * Written only by a successful carousel load; the banner click handler indexes it by slide
     * position, so its order must stay aligned with the picture list given to the banner.
     */
    val mBannerList = arrayListOf<BannerListM.DataBean>()
    override fun initData() {
        // 搜索
        tvSearch.clickDelay {
            startActivity(
                Intent(requireContext(), SearchActivity::class.java).putExtra(
                    "type",
                    "1"
                )
            )
        }
        //我的送拍
        woDeSongPai.clickDelay {
            // Logged-in users open OrderActivity with both its outer and child tab at 0; anyone
            // else is sent to password login instead.
            if (Constans.isLogin()) {
                startActivity(
                    Intent(
                        requireContext(),
                        OrderActivity::class.java
                    ).putExtra("position", 0).putExtra("positionChild", 0)
                )
            } else {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
            }
        }
        // 我的关注
        woDeGuanZhu.clickDelay {
            if (Constans.isLogin()) {
                startActivity(Intent(requireContext(), GuanZhuListActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
            }
        }
        initViewPager()
        selectPmCarouselList()
    }

    /**
     * 轮播图
     * */
    private fun selectPmCarouselList() {
        val map = HashMap<String, Any>()
        map["type"] = 2
        // The request runs on an IO thread and the callbacks run on the main thread, so onNext may
        // touch the banner directly; the subscription is kept in mCompositeSubscription.
        mCompositeSubscription!!.add(retrofitService!!.selectPmCarouselList(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                // Failures are only printed, so mBannerList and the banner keep whatever they
                // showed before.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(data: ResponseBody) {
                    // The body can be read only once, so its text is held in s and parsed again
                    // inside the success callback.
                    val s = data.string()
                    CommonTools.parsingReturnData(s,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val data = Gson().fromJson(s, BannerListM::class.java).data
                                // Clearing before adding replaces the previous load instead of
                                // appending, so a repeated request does not duplicate slides.
                                mBannerList.clear()
                                mBannerList.addAll(data)
                                initBanner()
                            }
                        })
                }
            }))
    }

    /**
     * 轮播图
     * */
    fun initBanner() {
        // Built in mBannerList order, so slide position i shows mBannerList[i].picture, which the
        // click handler relies on.
        val list = arrayListOf<String>()
        mBannerList.forEach {
            list.add(it.picture.toString())
        }
        banner.setDelayTime(3000)
        // The listener receives the zero-based slide position, used directly as an index into
        // mBannerList.
        banner.setOnBannerListener {
            startActivity(
                Intent(
                    requireContext(),
                    ImageActivity::class.java
                ).putExtra(
                    "image",
                    mBannerList[it].picture
                ).putExtra("position", 0)
            )
        }
        banner.setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                // path is one of the strings from list; context and imageView are forced non-null
                // before loading.
                CommonTools.showGlideImage(context!!, path.toString(), imageView!!)
            }
        })
            .setImages(list)
            .start()
    }

    /**
     * 初始化ViewPage
     * */
    private fun initViewPager() {
        // Titles pair by index with the fragments added below, so both lists must keep the same
        // order.
        val tabs =
            listOf("每期拍卖", "我的出价", "往期拍卖");
        //每期拍卖
        val meiQiPaiMaiFragment = MeiQiPaiMaiFragment()
        fragments.add(meiQiPaiMaiFragment)
        //出价
        val chuJiaFragment =
            PaiMaiWoDeChuJiaFragment()
        fragments.add(chuJiaFragment)

      //往期拍卖
        val finshFragment = PaiMaiChildEndFragment()
        fragments.add(finshFragment)
        viewPagerPaiMai.adapter = TabViewPagerAdapter(childFragmentManager, fragments, tabs)
        tabLayout.setViewPager(viewPagerPaiMai)
        // With three pages, a limit of 3 keeps every page alive instead of destroying it when
        // scrolled away.
        viewPagerPaiMai.offscreenPageLimit = 3
    }

    override fun initView() = R.layout.fragment_pai_mai2

}
