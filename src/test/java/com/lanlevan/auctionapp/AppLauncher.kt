package com.lanlevan.auctionapp

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import auctionserver.StandInServer
import com.lanlevan.auctionapp.view.ViewClickDelay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Starts the program here: the backend stand-in, then WelcomeActivity in Robolectric (this
 * machine's Android host). It follows the app as a device would, starting each screen the app asks
 * for, and prints every screen it shows. `-Dsteps="tap tvSkip; tap tvRight; ..."` acts as the user
 * (tap or type by view id name, `wait` seconds); `-Dseconds=N` is how long the app runs after them.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private lateinit var current: Activity
    private var shown = ""

    @Test
    fun launch() {
        println("backend stand-in: " + StandInServer.start().baseUrl())
        current = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        run(1.0)
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(' ', limit = 3)
            when (words[0]) {
                "tap" -> view(words[1])?.let { ViewClickDelay.hash = 0; it.performClick() }
                "type" -> (view(words[1]) as? EditText)?.setText(words.getOrElse(2) { "" })
                "wait" -> run(words[1].toDouble())
            }
            run(0.5)
        }
        run(System.getProperty("seconds", "5").toDouble())
    }

    /** The view of that id name in the dialog in front, else in the current screen. */
    private fun view(name: String): View? {
        val id = current.resources.getIdentifier(name, "id", current.packageName)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        return dialog?.findViewById(id) ?: current.findViewById<View>(id).also { if (it == null) println("  no view $name") }
    }

    /** Lets the app run, starting the screens it asks for and printing what is shown. */
    private fun run(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            shadowOf(current).nextStartedActivity?.let { intent ->
                val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                current = Robolectric.buildActivity(type, intent).setup().get()
            }
            print()
            Thread.sleep(50)
        }
    }

    private fun print() {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val texts = mutableListOf<String>()
        collect(current.window.decorView, texts)
        if (dialog != null) {
            texts += "| dialog:"
            collect(dialog.window!!.decorView, texts)
        }
        ShadowToast.getTextOfLatestToast()?.let { texts += "| toast: $it" }
        val screen = current.javaClass.simpleName + "  " + texts.joinToString("  ")
        if (screen != shown) {
            shown = screen
            println(screen)
        }
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) texts += "[" + view.text + "]"
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
