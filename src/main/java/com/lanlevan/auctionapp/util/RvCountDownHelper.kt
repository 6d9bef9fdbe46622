/*
 * Keeps a sorted set of adapter positions and, while any remain, posts a main-thread runnable
 * every second that calls notifyItemChanged for each of them. Adding a position starts the loop
 * and removing the last one stops it. destroy also drops the adapter and list, so the helper holds
 * neither afterwards.
 */
package com.lanlevan.auctionapp.util

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

/**
 * Redraws the rows of a list that show a countdown once a second, so each row recomputes the time
 * left when it is bound again.
 */
class RvCountDownHelper(private var adapter: RecyclerView.Adapter<*>?, private var recyclerView: RecyclerView?) {
    private val positions = sortedSetOf<Int>()
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            // RecyclerView rejects change notifications during a layout pass, so that tick is
            // skipped but still rescheduled; positions at or past itemCount are filtered out.
            if (recyclerView?.isComputingLayout != true) {
                positions.filter { it < (adapter?.itemCount ?: 0) }.forEach { adapter?.notifyItemChanged(it) }
            }
            handler.postDelayed(this, 1000)
        }
    }

    fun addPosition2CountDown(pos: Int) {
        positions.add(pos)
        if (!running) startCountDown()
    }

    fun removeCountDownPosition(pos: Int) {
        positions.remove(pos)
        if (positions.isEmpty()) stopCountDown()
    }

    fun startCountDown() {
        if (running || positions.isEmpty()) return
        running = true
        handler.postDelayed(tick, 1000)
    }

    fun stopCountDown() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun destroy() {
        stopCountDown()
        positions.clear()
        adapter = null
        recyclerView = null
    }
}
