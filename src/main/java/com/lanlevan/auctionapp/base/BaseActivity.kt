/*
 * Base activity that registers itself in ActivityContainer and with EventBus in onCreate, sets the
 * status bar color and flags, and creates the Retrofit service and a CompositeSubscription for
 * subclasses; onDestroy undoes each of these. isFront is set in onResume and cleared in onPause,
 * and it gates the shared wait dialog so the dialog only appears while the activity is in the
 * foreground. getResources is overridden so every resource lookup sees the default font scale and
 * width-adapted metrics.
 */
package com.lanlevan.auctionapp.base

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.api.RetrofitHelper
import com.lanlevan.auctionapp.api.RetrofitService
import com.lanlevan.auctionapp.dialog.WaitDialog
import com.lanlevan.auctionapp.util.ActivityContainer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.subscriptions.CompositeSubscription

abstract class BaseActivity : AppCompatActivity() {

    protected var isFront = false
    private var waitDialog: WaitDialog? = null
    private var lastClickTime: Long = 0
    var retrofitService: RetrofitService? = null
    var mCompositeSubscription: CompositeSubscription? = null
    var pageNo = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        if (!ActivityContainer.getInstance().haveThisActivity(this))
            ActivityContainer.getInstance().addActivity(this)
        setStatusBar(resources.getColor(R.color.color_touming), true, true)
        retrofitService = RetrofitHelper.getInstance(this).server
        mCompositeSubscription = CompositeSubscription()
        // EventBus.register throws when the class has no @Subscribe method; onUnLoginMessage below
        // provides one, so subclasses without their own subscribers can still register.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * @param color 状态栏颜色
     * @param isXuanFu 是否悬浮在状态栏上
     * @param isBlackColor 文字颜色 （对状态栏字体颜色起作用）
     *
     */

    protected fun setStatusBar(color: Int, isXuanFu: Boolean, isBlackColor: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView: View = window.getDecorView()

            window.setStatusBarColor(color) //设置状态栏颜色

            if (isXuanFu) {
                var option: Int

                // Light-status-bar mode exists only from API 23, so on API 21 and 22 isBlackColor
                // has no effect.
                if (isBlackColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //设置状态栏为浅色模式，文字颜色为黑色
                    option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                } else {
                    //文字颜色为白色
                    option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                decorView.systemUiVisibility = option //添加状态栏模式设置到视图

            } else {
                var option: Int
                if (isBlackColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //不悬浮在状态栏上，设置状态栏为浅色模式，黑色字体
                    option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                } else {
                    //不悬浮在状态栏上，白色字体
                    option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                }
                decorView.systemUiVisibility = option
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val winParameter: WindowManager.LayoutParams = window.attributes
            // On API 19 and 20 only the translucent flag is added, so the color and isBlackColor
            // arguments are unused there.
            winParameter.flags = winParameter.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        }
    }

    protected fun fastClick(): Boolean {
        // Example: an accepted click at t=1000 ms stores 1000; a call at 1400 returns true and
        // keeps 1000, so the next call at 1600 is accepted. Rejected calls never move the window
        // forward, and the starting value of 0 lets the first call pass.
        return if (System.currentTimeMillis() - lastClickTime <= 500) {
            true
        } else {
            lastClickTime = System.currentTimeMillis()
            false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnLoginMessage(message: String) { // 接收未登录信息
    }

    override fun onDestroy() {
        super.onDestroy()
        if (ActivityContainer.getInstance().haveThisActivity(this))
            ActivityContainer.getInstance().removeActivity(this)
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        if (mCompositeSubscription != null && mCompositeSubscription!!.hasSubscriptions()) mCompositeSubscription!!.unsubscribe()
        if (KeyboardUtils.isSoftInputVisible(this)) KeyboardUtils.hideSoftInput(this)
    }

    protected fun goToActivity(intent: Intent, isFinsh: Boolean) {
        startActivity(intent)
        if (isFinsh) finish()
    }

    override fun onResume() {
        super.onResume()
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    fun showProgressDialog() {
        if (waitDialog == null) {
            waitDialog = WaitDialog(this)
            waitDialog!!.setCancelable(false)
        }
        // While the activity is not in front this does nothing, so a request started in the
        // background runs without a dialog; the dialog is built once and reused.
        if (!waitDialog!!.isShowing && isFront) {
            waitDialog!!.show()
        }
    }

    fun cancelProgressDialog() {
        if (waitDialog != null && waitDialog!!.isShowing) {
            waitDialog!!.dismiss()
        }
    }

    /**
     * Runs on every resource lookup. A default Configuration sets fontScale to 1, so the system
     * font size setting has no effect. AdaptScreenUtils then scales the display metrics so that
     * 360 design units span the screen width.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = Configuration()
        config.setToDefaults()
        res.updateConfiguration(config, res.displayMetrics)
        return AdaptScreenUtils.adaptWidth(res, 360)

    }
}
