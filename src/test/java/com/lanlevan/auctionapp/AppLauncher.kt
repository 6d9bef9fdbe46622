package com.lanlevan.auctionapp

import android.app.Activity
import android.app.Dialog
import android.view.KeyCharacterMap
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the program here: the backend stand-in, then WelcomeActivity in Robolectric (this
 * machine's Android host). It follows the app as a device would, keeping the screens it starts as a
 * stack (a finished screen returns its result to the one below, which comes back), and prints every
 * screen it shows. `-Dsteps="tap tvSkip; tap tvRight; ..."` acts as the user (tap, type or sms by view
 * id name, back, pick a picture, `wait` seconds); `-Dseconds=N` is how long the app runs after them.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /** The screens started, the front one last, each with the start that opened it. */
    private val stack = mutableListOf<Pair<ActivityController<out Activity>, IntentForResult?>>()
    /**
     * Throws on an empty stack, so launch and run check for emptiness before going on.
     */
    private val current get() = stack.last().first.get()
    /**
     * Holds the last printed screen, so print writes a line only when the screen changes.
     */
    private var shown = ""

    @Test
    fun launch() {
        val server = StandInServer.start()
        println("backend stand-in: " + server.baseUrl())
        stack += Robolectric.buildActivity(WelcomeActivity::class.java).setup() to null
        // Lets the first screen load, and open any screen it starts, before the first step.
        run(1.0)
        // Steps are split on ';', trimmed and blanks dropped: "tap tvSkip; ;wait 2" gives two
        // steps.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (stack.isEmpty()) break
            println("> $step")
            // The limit of 3 keeps typed text whole: "type etName a b" types "a b", and "tap
            // tvRight 1" taps the second such view. An unknown verb does nothing.
            val words = step.split(' ', limit = 3)
            when (words[0]) {
                "tap" -> view(words[1], words.getOrElse(2) { "0" }.toInt())?.let { tap(it) }
                "type" -> view(words[1])?.let { type(it, words.getOrElse(2) { "" }) }
                "sms" -> view(words[1])?.let { type(it, server.store.lastCode ?: "") }
                "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: current.onBackPressed()
                "pick" -> pick(File(words[1]).absoluteFile)
                "wait" -> run(words[1].toDouble())
            }
            // Half a second after each step so its requests land and any screen it starts is
            // stacked.
            run(0.5)
        }
        run(System.getProperty("seconds", "5").toDouble())
    }

    /** The n-th shown view of that id name in the dialog in front, else in the current screen. */
    private fun view(name: String, n: Int = 0): View? {
        // getIdentifier returns 0 for a name that is not an id resource.
        val id = current.resources.getIdentifier(name, "id", current.packageName)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // A showing dialog is searched first; when it has no view of that id, the screen is
        // searched.
        val found = dialog?.let { views(it.window!!.decorView, id) }.orEmpty().ifEmpty { views(current.window.decorView, id) }
        // An index past the end gives null and a note, so the step is skipped rather than failing.
        return found.getOrNull(n).also { if (it == null) println("  no view $name $n") }
    }

    /** The shown views of that id in and under the given one, in layout order. */
    private fun views(view: View, id: Int): List<View> {
        // isShown also checks the ancestors; a hidden view prunes its whole subtree.
        if (!view.isShown) return emptyList()
        val under = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), id) } }
        return listOfNotNull(view.takeIf { it.id == id }) + under.orEmpty()
    }

    /** A finger on the view: a view without a click listener of its own passes it to its nearest clickable parent. */
    private fun tap(view: View) {
        // With no clickable parent either, the view itself gets the click.
        val target = if (view.hasOnClickListeners()) view else generateSequence(view.parent as? View) { it.parent as? View }.firstOrNull { it.isClickable }
        // Cleared before every tap so a second tap on the same view is not dropped as a double
        // tap.
        ViewClickDelay.hash = 0
        (target ?: view).performClick()
    }

    /** Fills a text field; any other view gets the text as key presses. */
    private fun type(view: View, text: String) {
        if (view is EditText) view.setText(text)
        else KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).forEach { view.dispatchKeyEvent(it) }
    }

    /** Answers the open picture picker as picking that picture in the gallery does: the picker hands it on and closes. */
    private fun pick(picture: File) {
        AppTestSupport.answerPicker(picture)
        // Only the picker screen in front is finished; run then closes it and returns its result
        // below.
        if (current.javaClass.name.startsWith("com.luck.picture")) current.finish()
    }

    /** Lets the app run as the device's clock does, starting the screens it asks for and printing what is shown. */
    private fun run(seconds: Double) {
        // Each pass moves the looper clock 50 ms and sleeps 50 ms, so the two clocks advance about
        // together.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // Plain starts come out here too, with request code -1, which close uses to send no
            // result.
            shadowOf(current).nextStartedActivityForResult?.let { start ->
                shadowOf(current).nextStartedActivity
                // An intent without a component, such as a bare action, opens no screen and is
                // only printed.
                val name = start.intent.component?.className ?: return@let println("  not a screen of the app: " + start.intent.action)
                val below = stack.last().first
                val type = Class.forName(name).asSubclass(Activity::class.java)
                // The screen below pauses before the new one is set up. One that finished itself
                // is left unstopped, because close stops it.
                below.pause()
                stack += Robolectric.buildActivity(type, start.intent).setup() to start
                if (!below.get().isFinishing) below.stop()
            }
            // filter makes a copy, so close can remove from the stack while this loops.
            for (screen in stack.filter { it.first.get().isFinishing }) close(screen)
            if (stack.isEmpty()) return println("the app has closed")
            print()
            Thread.sleep(50)
        }
    }

    /** A finished screen goes; when it was in front, the one below comes back with the result it asked for. */
    private fun close(screen: Pair<ActivityController<out Activity>, IntentForResult?>) {
        // Only the front screen returns a result and brings the one below back; a finished screen
        // beneath just goes.
        val front = screen === stack.last()
        stack.remove(screen)
        val (controller, start) = screen
        // Only the front screen is still resumed; covered ones were paused and stopped when
        // covered.
        if (front) controller.pause()
        if (front && stack.isNotEmpty()) {
            val below = stack.last().first.restart()
            val finished = shadowOf(controller.get())
            // The result goes before resume, so the screen below sees it first, as on a device.
            if (start != null && start.requestCode >= 0) shadowOf(below.get()).receiveResult(start.intent, finished.resultCode, finished.resultIntent)
            below.resume()
        }
        controller.stop().destroy()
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
        // Only this view's own visibility is checked; an INVISIBLE or GONE subtree is skipped
        // whole.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) texts += "[" + view.text + "]"
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
