/*
 * Base fragment that mirrors the activity base, except that the Retrofit service, the
 * CompositeSubscription and the EventBus registration are set up in onActivityCreated, after which
 * the subclass's initData runs. The layout resource comes from the subclass's initView. isFront
 * follows whichever fired last of resume or pause, the user-visible hint, and hide or show.
 */
package com.lanlevan.auctionapp.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanlevan.auctionapp.api.RetrofitHelper
import com.lanlevan.auctionapp.api.RetrofitService
import com.lanlevan.auctionapp.dialog.WaitDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rx.subscriptions.CompositeSubscription

abstract class BaseFragment : Fragment() {

    protected var isFront = false
    private var waitDialog: WaitDialog? = null
    private var lastClickTime: Long = 0
    var retrofitService: RetrofitService? = null
    var mCompositeSubscription: CompositeSubscription? = null
    var pageNo = 1

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isFront = isVisibleToUser
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isFront = !hidden
    }

    override fun onResume() {
        super.onResume()
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(initView(), container, false)
    }

    @Subscribe
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        retrofitService = RetrofitHelper.getInstance(requireContext()).server
        mCompositeSubscription = CompositeSubscription()
        // initData runs last, so the service and the subscription container are ready when it
        // starts requests.
        initData()
    }

    /**
     * The requests made for this view end with it; onActivityCreated makes a new container for the
     * next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mCompositeSubscription?.unsubscribe()
    }

    abstract fun initData()

    abstract fun initView(): Int

    fun goToActivity(intent: Intent) {
        startActivity(intent)
    }

    protected fun fastClick(): Boolean {
        return if (System.currentTimeMillis() - lastClickTime <= 500) {
            true
        } else {
            lastClickTime = System.currentTimeMillis()
            false
        }
    }

    fun showProgressDialog() {
        if (waitDialog == null) {
            waitDialog = WaitDialog(requireContext())
            waitDialog!!.setCancelable(false)
        }
        // This is the same foreground guard as in the activity: a hidden or off-screen fragment
        // shows no dialog.
        if (!waitDialog!!.isShowing && isFront) {
            waitDialog!!.show()
        }
    }

    fun cancelProgressDialog() {
        if (waitDialog != null && waitDialog!!.isShowing) {
            waitDialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        // Once onDestroyView has unsubscribed the container, it reports no subscriptions, so this
        // check normally finds nothing to cancel.
        if (mCompositeSubscription != null && mCompositeSubscription!!.hasSubscriptions()) mCompositeSubscription!!.unsubscribe()
    }
}
