package com.lanlevan.auctionapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.app.Dialog
import android.view.KeyEvent
import auctionserver.StandInServer
import auctionserver.Store
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import java.time.Duration
import com.lanlevan.auctionapp.api.RetrofitService
import com.lanlevan.auctionapp.view.ViewClickDelay
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the app's tests share: the backend stand-in (started once per test JVM and sandbox), and
 * helpers that act as the user (type, tap) and wait for the app's background requests.
 */
object AppTestSupport {
    /**
     * Started the first time this object is used, then shared by every test in the JVM.
     */
    val server: StandInServer = StandInServer.start()
    /**
     * Seeded from the clock so repeated runs differ; the counter keeps numbers unique within a
     * run.
     */
    private val phones = AtomicInteger((System.nanoTime() % 10_000_000).toInt())

    /** A phone number no other test has used in this run. */
    fun newPhone(): String = "139" + String.format("%08d", phones.incrementAndGet())

    /** An account in the stand-in, as a registration leaves it. */
    fun newUser(password: String = "abc123"): Map<String, Any?> = synchronized(server.store) {
        // The store is shared with the server's request threads, so every change is made under its
        // lock.
        server.store.addUser(newPhone(), password)
    }

    /** Logs the user in as the login screen does: the session the app keeps, with the user as the server sends it. */
    fun logIn(user: Map<String, Any?>) {
        // The cast throws when the user has no String id.
        Constans.userId = user["id"] as String
        // Serialised through Store.shown, so the saved user has the fields a server answer would.
        @Suppress("UNCHECKED_CAST")
        Constans.userInfo = com.google.gson.Gson().toJson(Store.shown(user as Map<String, Any>))
    }

    /** A user with money in the stand-in's wallet and a payment password, logged in. */
    fun walletUser(balance: String = "5000", pin: String = "123456"): Map<String, Any?> {
        val user = newUser()
        synchronized(server.store) {
            server.store.setBalance(user["id"] as String, balance)
            @Suppress("UNCHECKED_CAST")
            (user as MutableMap<String, Any?>)["paymentCode"] = pin
        }
        // logIn serialises the map as it is now, so it follows the balance and pin changes.
        logIn(user)
        return user
    }

    /** A timed-auction lot of its own, bidding open now for an hour, like seed lot 101. */
    fun newLot(): String = synchronized(server.store) {
        val store = server.store
        val model = Store.find(store.goods, "101")
        val lot = store.newGoods(store.newId(), 1, "")
        // Only these fields come from lot 101; the rest stay as newGoods set them.
        for (key in listOf("name", "subhead", "picture", "brand", "startingPrice", "reservePrice", "earnestMoney", "markUp", "fuWuFei")) {
            lot[key] = model[key]
        }
        // With no bids yet, the current price is the starting price.
        lot["currentPrice"] = model["startingPrice"]
        store.goods.add(lot)
        store.schedule(lot["id"] as String, 0, 60)
        lot["id"] as String
    }

    fun lot(id: String): Map<String, Any?> = synchronized(server.store) { Store.find(server.store.goods, id) }

    /** Types digits into the payment password boxes as a keyboard would. */
    fun typePin(view: View, pin: String) {
        for (digit in pin) {
            // Key codes 0 to 9 are consecutive: '7' gives KEYCODE_0 + 7, which is KEYCODE_7. Other
            // characters give codes of other keys.
            val code = KeyEvent.KEYCODE_0 + (digit - '0')
            view.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        }
        idle()
    }

    /**
     * Taps a view that opens the picture picker and answers it with the given file, as a user
     * picking it in the gallery. The picker ignores a tap within 600 ms of its last one (a static
     * time that outlives a test, so it is cleared around the tap) or of the device's start.
     */
    fun pickPicture(view: View, picture: java.io.File) {
        // A private static field, read through reflection and set with a null receiver.
        val guard = DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }
        guard.setLong(null, 0)
        // Moves the looper clock a second past the device's start, beyond the picker's 600 ms
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(view)
        // Cleared again so the next tap, in this test or a later one, is not ignored.
        guard.setLong(null, 0)
        answerPicker(picture)
    }

    /** Answers the open picture picker with the given file, as picking it in the gallery does. */
    fun answerPicker(picture: java.io.File) =
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply { realPath = picture.path }))

    /** The dialog in front, of the given type. */
    fun <T : Dialog> dialog(type: Class<T>): T {
        // getLatestDialog is the last dialog made, so an older one still showing underneath does
        // not count.
        waitFor("a ${type.simpleName}") { type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing }
        // One more idle so the dialog's content settles before it is returned.
        idle()
        return type.cast(ShadowDialog.getLatestDialog())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The app's service when the network is down: every request fails. */
    val offline: RetrofitService by lazy { service { throw java.io.IOException("offline") } }

    /** Runs the main looper until the condition holds; requests to the stand-in come back on it. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            // The condition is checked before the deadline, so one that holds right at timeout
            // still passes; fail throws.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for a while: for an answer whose effect is that nothing changes. */
    fun settle(ms: Long = 1000) {
        val end = System.currentTimeMillis() + ms
        // The condition only reads the clock; waitFor runs the looper every 20 ms meanwhile.
        waitFor("$ms ms") { System.currentTimeMillis() > end }
    }

    /** The app's service to the stand-in with [network] in between, as a slow or failing network. */
    fun service(network: Interceptor): RetrofitService = Retrofit.Builder().baseUrl(server.baseUrl())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .client(OkHttpClient.Builder().addInterceptor(network).build())
        .build().create(RetrofitService::class.java)

    /** A tap, past the app's guard against double taps on one view. */
    fun tap(view: View) {
        ViewClickDelay.hash = 0
        view.performClick()
        idle()
    }

    fun type(editText: EditText, text: String) {
        // Sets the whole text at once, replacing what was there, without key events.
        editText.setText(text)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun expectToast(text: String) {
        waitFor("toast \"$text\"") { toast() == text }
    }

    /**
     * Outlives tests, so closeAll empties it; only screens opened through start are known here.
     */
    private val started = mutableListOf<ActivityController<*>>()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        started += controller
        return controller.setup().get()
    }

    /** Makes a started screen again, as the system does after a rotation, and returns the new one. */
    fun <T : Activity> recreate(activity: T): T {
        // recreate keeps the same controller, so controllerOf finds the new screen afterwards.
        @Suppress("UNCHECKED_CAST")
        return controllerOf(activity).recreate().get() as T
    }

    /** Lets that many seconds pass, on the main looper's clock and on the wall clock. */
    fun runFor(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // The looper moves 20 ms per 20 ms slept, so posted delays and wall-clock reads both
            // see time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Destroys the screens a test started, which stops their refresh threads. */
    fun closeAll() {
        // runCatching lets one screen that fails to close leave the others still closed.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /** The controller of a screen a test started. */
    fun controllerOf(screen: Activity): ActivityController<*> = started.first { it.get() === screen }

    /**
     * The screen goes behind another ([away] runs meanwhile) and comes back to the front, as when the
     * user returns to it, with the result of the [closed] screen when there is one; then its requests
     * come back.
     */
    fun returnTo(screen: Activity, request: Intent? = null, closed: Activity? = null, away: () -> Unit = {}) {
        // Paused and stopped before away runs, as a covered screen is.
        val controller = controllerOf(screen).pause().stop()
        away()
        controller.restart()
        // The result arrives before resume, as onActivityResult precedes onResume on a device.
        if (closed != null) shadowOf(screen).receiveResult(request, shadowOf(closed).resultCode, shadowOf(closed).resultIntent)
        controller.resume()
        // About a second of looper runs so the requests made on return come back.
        repeat(20) { idle(); Thread.sleep(50) }
    }

    /** The activity the given one started last, checked to be of the expected type. */
    fun startedBy(activity: Activity, expected: Class<*>): Intent {
        // fail always throws; the trailing throw only gives the expression the Nothing type.
        // nextStartedActivity consumes, so a second call sees the next start.
        val intent = shadowOf(activity).nextStartedActivity ?: fail("nothing started").let { throw AssertionError() }
        assertEquals(expected.name, intent.component?.className)
        return intent
    }
}
