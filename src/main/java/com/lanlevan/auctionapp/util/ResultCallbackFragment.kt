package com.lanlevan.auctionapp.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Starts an activity and hands its result to a callback. With result_ok the callback runs only
 * for RESULT_OK; otherwise for any result.
 */
fun FragmentActivity.startActivityForResult(intent: Intent, result_ok: Boolean = true, callback: (Intent?) -> Unit) {
    val fragment = ResultCallbackFragment()
    fragment.intent = intent
    fragment.result_ok = result_ok
    fragment.callback = callback
    // Added with a tag and no container, so it has no view; the commit may run after the activity
    // saved its state.
    supportFragmentManager.beginTransaction().add(fragment, ContextConstant.TAG).commitAllowingStateLoss()
}

/**
 * Headless fragment behind startActivityForResult: it starts the intent once it is attached and
 * removes itself when the result comes back.
 */
class ResultCallbackFragment : Fragment() {
    var intent: Intent? = null
    var result_ok = true
    var callback: ((Intent?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated by the system has lost its intent and callback: it has nothing to wait for.
        val toStart = intent ?: return run { parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss() }
        // Started from this fragment, so the result comes back to its onActivityResult with this
        // request code.
        startActivityForResult(toStart, ContextConstant.START_ACTIVITY_FOR_RESULT_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Removed before the callback runs, so each fragment serves exactly one result.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        // With result_ok false, cancelled results reach the callback too.
        if (requestCode == ContextConstant.START_ACTIVITY_FOR_RESULT_REQUEST_CODE && (resultCode == Activity.RESULT_OK || !result_ok)) {
            callback?.invoke(data)
        }
    }
}
