package com.lanlevan.auctionapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose pages change only through its tabs, never by swiping.
 */
class NoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    override fun onTouchEvent(ev: MotionEvent): Boolean = false

    /**
     * Touches are never intercepted or handled, so pages receive their own touches but swipes
     * never turn pages.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false
}
