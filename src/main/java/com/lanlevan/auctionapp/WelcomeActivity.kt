/*
 * Runs the splash screen, where a countdown or a tap on the skip label leads once to a shared
 * step. When Constans.xieYiShow is "0", that step fetches a protocol text from the server and
 * shows it in XieYiDialog; agreeing sets the flag to "1" before going on. Otherwise it calls
 * MyApp.initJPush, initUM and initBugly and opens MainActivity or the login screen. The field time
 * is shared by the countdown thread and the UI thread, with -1 marking that the step has already
 * run.
 */
package com.lanlevan.auctionapp

import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.lanlevan.auctionapp.activity.user.LoginByPassActivity
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.bean.XieYiM
import com.lanlevan.auctionapp.dialog.XieYiDialog
import com.lanlevan.auctionapp.util.CommonTools
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_welcome.*

import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import kotlin.system.exitProcess

class WelcomeActivity : BaseActivity() {
    /**
     * Holds the countdown started by the latest onResume, or null while paused.
     */
    private var thread: Thread? = null
    /**
     * Seconds left to show. -1 means the step has run, by skip or by reaching 0, and it also ends
     * the thread's loop.
     */
    var time = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT set, an existing task was brought forward to this
        // activity, so the splash closes at once without showing anything.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            setContentView(R.layout.activity_welcome)
            tvSkip.clickDelay {
                // Setting -1 stops the countdown loop at its next check and keeps the timer from
                // running the step a second time.
                time = -1
                if (Constans.xieYiShow == "0") {
                    selectPmProtocolById()
                } else {
                    MyApp.initJPush()
                    MyApp.initUM()
                    MyApp.initBugly()
                    goToMainActivity()
                }
            }
        }else{
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // A new countdown thread is started on every resume and stopped at pause, so it goes on
        // from where it was; it counts 3, 2, 1, 0, one second apart, and at 0 it runs the same
        // step as the skip button.
        thread = Thread {
            val self = Thread.currentThread()
            while (time >= 0) {
                runOnUiThread {
                    // A step posted by a countdown that a pause has stopped does nothing.
                    if (thread !== self) return@runOnUiThread
                    tvSkip.text = "跳过($time)"
                    if (time == 0) {
                        // The step runs once, as after a skip.
                        time = -1
                        if (Constans.xieYiShow == "0") {
                            selectPmProtocolById()
                        } else {
                            MyApp.initJPush()
                            MyApp.initUM()
                            MyApp.initBugly()
                            goToMainActivity()
                        }
                    }
                }
                // At 0 the count stays there for the step, however late the UI thread runs it.
                if (time == 0) return@Thread
                try {
                    // An interrupt from onPause lands here during the sleep and ends the thread
                    // before time is lowered.
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                time--
            }
        }
        thread?.start()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the field right after the interrupt is what the posted step's identity check
        // depends on.
        thread?.interrupt()
        thread = null
    }

    /**
     * Requests the protocol with id 2 and, once CommonTools.parsingReturnData accepts the reply,
     * shows it in XieYiDialog.
     */
    private fun selectPmProtocolById() {
        val map = hashMapOf<String, Any>()
        map["id"] = 2
        mCompositeSubscription!!.add(
            retrofitService!!.selectPmProtocolById(map)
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

                    override fun onNext(t: ResponseBody) {
                        // A ResponseBody can be read only once, so the text is kept in s for both
                        // the check and Gson.
                        val s = t.string()
                        CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                val bean = Gson().fromJson(s, XieYiM::class.java)
                                XieYiDialog(this@WelcomeActivity, bean.data!!)
                                    .setOnDialogClickListener(object : XieYiDialog.OnDialogClickListener {
                                        override fun onClick(isAgree: Boolean) {
                                            if (!isAgree) {
                                                // exitProcess does not return, so the lines below
                                                // run only after the user agrees.
                                                exitProcess(0)
                                            }
                                            Constans.xieYiShow = "1"
                                            MyApp.initJPush()
                                            MyApp.initUM()
                                            MyApp.initBugly()
                                            goToMainActivity()
                                        }
                                    }).show()
                            }
                        })
                    }
                })
        )
    }

    internal fun goToMainActivity() {
        // The first real screen depends on Constans.isLogin: MainActivity when logged in, the
        // password login screen otherwise.
        if (Constans.isLogin()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, LoginByPassActivity::class.java))
        }
    }
}
