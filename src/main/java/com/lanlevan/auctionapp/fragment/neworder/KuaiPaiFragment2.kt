/*
 * Sets up a screen fragment with three tappable labels, a two-page tab pager and an image
 * carousel. The search label always opens SearchActivity. The two other labels check login state
 * at tap time and open either the login screen or their target screen. After the pager is built,
 * carousel entries of type 3 are requested on an IO thread. The reply is handled on the main
 * thread, copied into mBannerList, and then rendered by initBanner. The banner's click listener
 * indexes mBannerList by slide position, so that list and the image list given to the banner must
 * keep the same order.
 */
package com.lanlevan.auctionapp.fragment.neworder

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.flyco.tablayout.SlidingTabLayout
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
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.NoScrollViewPager
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay
import com.youth.banner.Banner
import com.youth.banner.loader.ImageLoader
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class KuaiPaiFragment2 : BaseFragment() {

    /**
     * Pager pages in tab order; initViewPager appends to this list, so running it twice would add
     * the pages again.
     */
    private val fragments = ArrayList<Fragment>()
    /**
     * Replaced as a whole on each successful fetch; entry i matches slide i of the banner.
     */
    val mBannerList = ArrayList<BannerListM.DataBean>()

    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvSearch).clickDelay {
            startActivity(
                Intent(
                    requireContext(),
                    SearchActivity::class.java
                ).putExtra("type", "1")
            )
        }

        requireView().findViewById<TextView>(R.id.woDeSongPai).clickDelay {
            // Login is checked on each tap, not once at setup, so a later login takes effect
            // without re-running initData.
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
            } else {
                startActivity(
                    Intent(requireContext(), OrderActivity::class.java)
                        .putExtra("position", 0)
                        .putExtra("positionChild", 0)
                )
            }
        }
        requireView().findViewById<TextView>(R.id.woDeGuanZhu).clickDelay {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), GuanZhuListActivity::class.java))
            }
        }
        // The pager is built before the request, so the tabs appear whether or not the carousel
        // fetch succeeds.
        initViewPager()
        selectPmCarouselList()
    }


    private fun selectPmCarouselList() {
        val map = HashMap<String, Any>()
        map["type"] = 3
        // mCompositeSubscription and retrofitService are inherited from BaseFragment; either being
        // null throws at the !! here.
        mCompositeSubscription!!.add(retrofitService!!.selectPmCarouselList(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                // Failures are only logged; mBannerList and the banner keep whatever they showed
                // before.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(t: ResponseBody) {
                    // OkHttp's ResponseBody.string() consumes the body and can be read once, so
                    // the text is kept in a local and reused for both the check and the Gson
                    // parse.
                    val string = t.string()
                    CommonTools.parsingReturnData(
                        string,
                        object : CommonTools.OnParsingReturnListener {
                            // Runs only if parsingReturnData accepts the reply; only then is the
                            // JSON mapped to BannerListM.
                            override fun onParsingSuccess() {
                                val data =
                                    Gson().fromJson(string, BannerListM::class.java).data
                                // Clearing before adding makes a repeat fetch replace the entries
                                // instead of appending to them.
                                mBannerList.clear()
                                mBannerList.addAll(data)
                                initBanner()
                            }
                        })
                }

                override fun onCompleted() {

                }
            }))
    }

    fun initBanner() {
        // Builds the image paths in the same order as mBannerList; a null picture becomes the text
        // "null".
        val list = ArrayList<String>()
        for (bean in mBannerList) {
            list.add(bean.picture.toString())
        }
        requireView().findViewById<Banner>(R.id.banner)
            .setDelayTime(3000)
        requireView().findViewById<Banner>(R.id.banner)
            .setOnBannerListener {
                startActivity(
                    Intent(
                        requireContext(),
                        ImageActivity::class.java
                    ).putExtra("image", mBannerList[it].picture)
                        .putExtra("position", 0)
                )
            }
        requireView().findViewById<Banner>(R.id.banner).setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                // context!! and imageView!! throw if the banner library passes null.
                CommonTools.showGlideImage(context!!, path.toString(), imageView!!)
            }
        }).setImages(list).start()
    }

    private fun initViewPager() {
        // The two pages are added in the same order as the two tab titles below.
        fragments.add(KuaiPaiJinXingZhongFragment())
        fragments.add(KuaiPaiWoDeChuJiaFragment())
        requireView().findViewById<NoScrollViewPager>(R.id.viewPagerPaiMai)
            .setAdapter(
                TabViewPagerAdapter(
                    childFragmentManager,
                    fragments,
                    listOf("进行中", "我的出价")
                )
            )
        requireView().findViewById<SlidingTabLayout>(R.id.tabLayout).setViewPager(
            requireView().findViewById<NoScrollViewPager>(
                R.id.viewPagerPaiMai
            )
        )
        // A limit of 3 is above the page count of 2, so both pages stay alive when switching tabs.
        requireView().findViewById<NoScrollViewPager>(R.id.viewPagerPaiMai).offscreenPageLimit = 3
    }

    override fun initView(): Int = R.layout.fragment_kuaipai2
}
