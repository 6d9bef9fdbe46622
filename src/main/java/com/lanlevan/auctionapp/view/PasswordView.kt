/*
 * Draws six outlined boxes and one dot per digit held in text. Digits arrive from the soft
 * keyboard's input connection or from hardware key events, and every route goes through add and
 * delete, which cap the length at six and call the listener. Tapping the view takes focus and
 * opens the numeric keyboard. Assigning text directly filters it too but tells no listener.
 */
package com.lanlevan.auctionapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/**
 * A six-digit payment password input: six boxes, a dot in each box typed. It reports each change
 * through typing and the whole password through finish once the sixth digit is typed.
 */
class PasswordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnResultListener {
        fun typing(s: String?)
        fun finish(s: String?)
    }

    private val length = 6
    private var listener: OnResultListener? = null
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.parseColor("#999999")
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#333333") }

    /** The digits typed so far. */
    var text: String = ""
        set(value) {
            // Keeps only digits and at most six: "12a3456789" becomes "123456". Every assignment
            // repaints.
            field = value.filter { it.isDigit() }.take(length)
            invalidate()
        }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setOnClickListener {
            requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
        }
    }

    fun setOnResultListener(l: OnResultListener) {
        listener = l
    }

    /**
     * Reporting a text editor lets the input method attach to this plain View.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
        return object : BaseInputConnection(this, false) {
            override fun commitText(input: CharSequence, newCursorPosition: Int): Boolean {
                // A commit may carry several characters; each digit is added in turn, others are
                // dropped, and the commit is always accepted.
                input.forEach { if (it.isDigit()) add(it) }
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                delete()
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> add('0' + (keyCode - KeyEvent.KEYCODE_0))
            KeyEvent.KEYCODE_DEL -> delete()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun add(digit: Char) {
        if (text.length >= length) return
        text += digit
        listener?.typing(text)
        // finish fires on the step to six digits; further digits are ignored until one is deleted.
        if (text.length == length) listener?.finish(text)
    }

    private fun delete() {
        if (text.isEmpty()) return
        text = text.dropLast(1)
        listener?.typing(text)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Each box is a sixth of the width, inset a pixel for the stroke; a 600-pixel view gives
        // 100-pixel boxes with dots of radius 12.5 at x 50, 150 and so on.
        val box = width.toFloat() / length
        for (i in 0 until length) {
            canvas.drawRect(i * box + 1, 1f, (i + 1) * box - 1, height - 1f, boxPaint)
            if (i < text.length) canvas.drawCircle(i * box + box / 2, height / 2f, box / 8, dotPaint)
        }
    }
}
