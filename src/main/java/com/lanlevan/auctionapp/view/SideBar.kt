/*
 * Splits its height evenly among the 26 letters and '#', draws each centred in its cell, and maps
 * a touch's y position to a cell. The cell under the finger is highlighted and reported only when
 * it changes; lifting or cancelling clears the highlight without a report.
 */
package com.lanlevan.auctionapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The A-Z index at the side of a list: touching or sliding over a letter reports it.
 */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String)
    }

    private val letters = ('A'..'Z').map { it.toString() } + "#"
    private var listener: OnTouchingLetterChangedListener? = null
    private var chosen = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }

    fun setOnTouchingLetterChangedListener(listener: OnTouchingLetterChangedListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = height.toFloat() / letters.size
        letters.forEachIndexed { i, letter ->
            paint.color = if (i == chosen) Color.parseColor("#DDA76B") else Color.parseColor("#777777")
            // The baseline sits three quarters down each cell, placing the text near its middle.
            canvas.drawText(letter, width / 2f, cell * i + cell * 0.75f, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Clamping means a slide past either end still reports A or #. With 27 cells on a
        // 540-pixel bar, y 110 gives 110 / 540 * 27 = 5.5, truncated to 5, the letter F.
        val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> chosen = -1
            else -> if (index != chosen) {
                chosen = index
                listener?.onTouchingLetterChanged(letters[index])
            }
        }
        invalidate()
        return true
    }
}
