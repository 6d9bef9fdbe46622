/*
 * A bottom-docked input dialog that keeps no text of its own. newInstance passes in the caller's
 * saved draft, every edit is reported through onCommendTextChanged, 发送 calls saveCommend and
 * closing calls onDismiss. setOnDisMissCallBack must be called before the view is created for the
 * first report to reach the caller; without a callback every event is dropped.
 */
package com.lanlevan.auctionapp.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.view.clickDelay

/**
 * The comment input at the bottom of a topic or post: the caller keeps the text as it is typed,
 * is told when 发送 is tapped, and when the input goes away.
 */
class CommendInputDialogFragment : DialogFragment() {

    interface OnDisMissCallBack {
        fun onDismiss()
        fun saveCommend()
        fun onCommendTextChanged(contend: String)
    }

    private var callBack: OnDisMissCallBack? = null

    companion object {
        fun newInstance(content: String?): CommendInputDialogFragment {
            val fragment = CommendInputDialogFragment()
            // A null draft is stored as "", so the field always starts from a string.
            fragment.arguments = Bundle().apply { putString("content", content ?: "") }
            return fragment
        }
    }

    fun setOnDisMissCallBack(callBack: OnDisMissCallBack) {
        this.callBack = callBack
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_commend_input, container, false)
        val etCommend = view.findViewById<EditText>(R.id.etCommend)
        etCommend.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                callBack?.onCommendTextChanged(s.toString())
            }
        })
        // Setting the text after adding the watcher reports the restored draft once through
        // onCommendTextChanged; a draft "hi" is reported as "hi" before any typing.
        etCommend.setText(arguments?.getString("content") ?: "")
        view.findViewById<View>(R.id.tvSend).clickDelay {
            callBack?.saveCommend()
        }
        etCommend.requestFocus()
        return view
    }

    /**
     * The window exists by onStart, so it is sized here to the full screen width, placed at the
     * bottom, and set to keep the keyboard open.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Runs however the dialog closes, so the caller hears of back presses and outside taps as well
     * as programmatic dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callBack?.onDismiss()
    }
}
