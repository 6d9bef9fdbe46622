/*
 * Shows the signed-in user's profile page: a header built from the cached user JSON and a two-tab
 * pager below it. The header is parsed again from Constans.userInfo on every onResume, so changes
 * written there by other screens, such as the wallet refresh, appear when the user comes back. The
 * pager is built once in onCreate and is not refreshed afterwards.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.SlidingTabLayout
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.fragment.UserDongTaiFragment
import com.lanlevan.auctionapp.fragment.UserHuaTiFragment
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.TabViewPagerAdapter
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_user_main.*

/**
 * 个人主要界面
 */
class UserMainActivity : BaseActivity() {

    // Filled only by initViewPager; its order must match titleList so each tab label sits over its
    // own page.
    private val fragments = ArrayList<Fragment>()
    private val titleList = arrayListOf("动态", "话题")
    // Set in onResume before updateUI reads it; reading it earlier, such as in onCreate, would
    // throw because it is lateinit.
    private lateinit var userBean: LoginResultM.DataBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_main)

        //返回
        clickDelay(iv_back_title) {
            finish()
        }

        //编辑个人信息
        clickDelay(tvEditInfo) {
            startActivity(Intent(this, EditUserInfoActivity::class.java))
        }

        //查看关注
        clickDelay(viewGuanZhu) {
            startActivity(Intent(this, GuanZhuListActivity::class.java))
        }


        initViewPager()

    }

    /**
     * 初始化viewpager
     */
    private fun initViewPager() {
        fragments.add(UserDongTaiFragment())
        fragments.add(UserHuaTiFragment())
        viewPager.adapter = TabViewPagerAdapter(supportFragmentManager, fragments, titleList)
        tabLayout.setViewPager(viewPager)
    }

    override fun onResume() {
        super.onResume()

        // Parsed on each resume rather than once, so values edited elsewhere since the last visit
        // are picked up.
        userBean = Gson().fromJson(Constans.userInfo,LoginResultM.DataBean::class.java)
        updateUI()

    }

    private fun updateUI() {

        CommonTools.showGlideRoundedImage(this,userBean.avatar,ivUserPic)
        tvUserName.text = userBean.nickName
        // A missing signature shows the "未设置" placeholder instead of an empty line.
        tvUserRemark.text = userBean.signature ?: "未设置"
        tvGuanZhuNumber.text = userBean.focusNum
    }
}
