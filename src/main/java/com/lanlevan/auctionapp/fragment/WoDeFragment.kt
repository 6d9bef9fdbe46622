/*
 * Shows the user's profile screen and routes its entries to other screens. Each time the fragment
 * resumes, it either asks the backend for the current user or resets the header views to a
 * signed-out state. When the user is logged in, the backend reply is cached in Constans and then
 * drawn by updateUI. The click handlers in initData mostly follow one pattern: if
 * Constans.isLogin() is false they open LoginByPassActivity; otherwise they open a target screen,
 * sometimes with an int extra that picks a tab. Login state, userId and userInfo are shared
 * through Constans, and the request subscription is held in the base class's
 * mCompositeSubscription.
 */
package com.lanlevan.auctionapp.fragment

import android.content.Intent
import com.google.gson.Gson
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lanlevan.auctionapp.Constans
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.activity.AddOrEditGoodsActivity
import com.lanlevan.auctionapp.activity.SettingActivity
import com.lanlevan.auctionapp.activity.user.GuanZhuListActivity
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.activity.user.OrderActivity
import com.lanlevan.auctionapp.activity.user.UserMainActivity
import com.lanlevan.auctionapp.activity.user.WalletActivity
import com.lanlevan.auctionapp.activity.user.jingpai.JingPaiOrderActivity
import com.lanlevan.auctionapp.activity.xiaoxi.XiaoXIMainActivity
import com.lanlevan.auctionapp.base.BaseFragment
import com.lanlevan.auctionapp.bean.LoginResultM
import com.lanlevan.auctionapp.dialog.ShareDialog
import com.lanlevan.auctionapp.dialog.SongPaiDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay
import kotlinx.android.synthetic.main.fragment_wode.*
import java.util.HashMap
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import okhttp3.ResponseBody

class WoDeFragment : BaseFragment() {

    /**
     * Refreshing on every resume, not once at creation, means the header reflects a login, logout
     * or profile edit made in another screen as soon as the user comes back.
     */
    override fun onResume() {
        super.onResume()
        if (Constans.isLogin()) {
            // 请求 后台  可以刷新数据
            selectPmUserById()
        } else {
            // 清空数据
            updateUI(null)
        }
    }

    override fun initView(): Int {
        return R.layout.fragment_wode
    }

    /**
     * Each handler checks the login state when it is tapped, not when it is wired, because the
     * user can log in or out while this fragment stays alive.
     */
    override fun initData() {
        // When the user is already logged in this handler returns without doing anything, so the
        // name only acts as a sign-in entry.
        clickDelay(tvUserName) {
            // 跳转登录
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
        }

        clickDelay(ivSetting) {
            // 设置界面
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }

            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }

        clickDelay(ivXiaoXi) {
            // 消息界面
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }

            startActivity(Intent(requireContext(), XiaoXIMainActivity::class.java))
        }

        clickDelay(tvGoUserDetail) {
            // 用户详情 界面
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            startActivity(Intent(requireContext(), UserMainActivity::class.java))
        }

        // The check-then-redirect guard repeats in each protected handler below, so a logged-out
        // tap always lands on LoginByPassActivity instead of the target.
        clickDelay(viewFaBu) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            startActivity(Intent(requireContext(), UserMainActivity::class.java))
        }
        clickDelay(viewGuanZhu) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            startActivity(Intent(requireContext(), GuanZhuListActivity::class.java))
        }

        clickDelay(tvLianXiWoMen) {
            // A new API object is created on every tap. The check compares the installed WeChat's
            // supported API level with the level the customer-service chat request needs.
            val api: IWXAPI =
                WXAPIFactory.createWXAPI(requireContext(), "YOUR_WECHAT_APP_ID");
            if (api.wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
                val req = WXOpenCustomerServiceChat.Req();
                req.corpId = "YOUR_CORP_ID"; // 企业ID
                req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"; // 客服URL
                // The request is sent only when the installed WeChat is new enough.
                api.sendReq(req);
            } else if (api.wxAppSupportAPI == 0) {
                // 未安装微信
                CommonTools.toastShort("您还没有安装微信，请安装后重试")
            }
        }

        // Sharing is the one entry here that opens without a login check.
        clickDelay(tvShareApp) {
            ShareDialog(requireContext()).show()
        }

        clickDelay(tvMoney) {
            // 跳转钱包界面
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }

            startActivity(Intent(requireContext(), WalletActivity::class.java))
        }

        clickDelay(tvMyOrder) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            // The order screen opens on its first tab and first child tab, both 0.
            startActivity(
                Intent(requireContext(), OrderActivity::class.java)
                    .putExtra("position", 0)
                    .putExtra("positionChild", 0)
            )
        }

        clickDelay(tvDaiFuKuan) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            // The five status entries open the same activity and differ only in "position": 0
            // here, then 1, 2, 3 and 4 for tvDaiFaHuo, tvDaiShouHuo, tvYiWanCheng and tvShouHou.
            startActivity(
                Intent(requireContext(), JingPaiOrderActivity::class.java)
                    .putExtra("position", 0)
            )
        }

        clickDelay(tvDaiFaHuo) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            startActivity(
                Intent(requireContext(), JingPaiOrderActivity::class.java)
                    .putExtra("position", 1)
            )
        }

        clickDelay(tvDaiShouHuo) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            startActivity(
                Intent(requireContext(), JingPaiOrderActivity::class.java)
                    .putExtra("position", 2)
            )
        }

        clickDelay(tvYiWanCheng) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            startActivity(
                Intent(requireContext(), JingPaiOrderActivity::class.java)
                    .putExtra("position", 3)
            )
        }

        clickDelay(tvShouHou) {
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }
            startActivity(
                Intent(requireContext(), JingPaiOrderActivity::class.java)
                    .putExtra("position", 4)
            )
        }

        clickDelay(tvGoSongPai) {
            // 是否登录
            if (!Constans.isLogin()) {
                startActivity(Intent(requireContext(), LoginByPassActivity::class.java))
                return@clickDelay
            }

            // The dialog reports an int type, which is passed on unchanged as the "type" extra of
            // AddOrEditGoodsActivity.
            SongPaiDialog(requireContext()).setOnClick(object : SongPaiDialog.OnClickLister {
                override fun onClick(type: Int) {
                    startActivity(
                        Intent(requireContext(), AddOrEditGoodsActivity::class.java).putExtra(
                            "type",
                            type
                        )
                    )
                }
            }).show()
        }

    }

    /**
     * 更新用户信息
     */
    fun updateUI(userBean: LoginResultM.DataBean?) {
        // The null branch is used by onResume when logged out. It resets every field to a default,
        // so a previous account's avatar, counts and balance do not stay on screen.
        if (userBean == null) {
            ivUserPic.setImageResource(R.mipmap.ic_launcher)
            tvUserName.text = "未登录"
            tvUserRemark.text = ""
            tvFaBuNumber.text = "0"
            tvGuanZhuNumber.text = "0"
            tvMoney.text = "0"
        } else {
            CommonTools.showGlideRoundedImage(requireContext(), userBean.avatar, ivUserPic)
            tvUserName.text = userBean.nickName.toString()
            // A missing signature is shown as a "not set" label instead of a blank.
            tvUserRemark.text = userBean.signature ?: "未设置"
            tvFaBuNumber.text = userBean.issueNum.toString()
            tvGuanZhuNumber.text = userBean.focusNum.toString()
            tvMoney.text = userBean.balance.toString()
        }
    }

    /**
     * The request sends only Constans.userId. Its success path both updates the shared user cache
     * and redraws the header.
     */
    private fun selectPmUserById() {
        val map = HashMap<String, Any>()
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(retrofitService!!.selectPmUserById(map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                // Errors are only logged, so the header keeps whatever it showed before the
                // request.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    // An OkHttp ResponseBody can be read only once, so the text is kept in a local
                    // and used both for the status check and for the Gson parse.
                    val string = data.string()
                    CommonTools.parsingReturnData(
                        string,
                        object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                // The same JSON is parsed a second time into LoginResultM. If its
                                // data is null, nothing in the cache or the UI changes.
                                val data = Gson().fromJson(string, LoginResultM::class.java).data
                                if (data != null) {
                                    // A null id is stored as an empty string, so Constans.userId
                                    // is never set to null from here.
                                    Constans.userId = data.id ?: ""
                                    // The whole data object is stored back as JSON in
                                    // Constans.userInfo before the views are redrawn.
                                    Constans.userInfo = Gson().toJson(data)
                                    updateUI(data)
                                }
                            }
                        })
                }
            })
        )
    }

}
