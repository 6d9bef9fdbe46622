/*
 * Keeps one process-wide list of live activities so they can be finished together. Activities join
 * with addActivity and leave with removeActivity; finishAllActivity finishes each in insertion
 * order and empties the list, while finishAllButNoMeActivity finishes all others and leaves the
 * list as it is.
 */
package com.lanlevan.auctionapp.util

import androidx.appcompat.app.AppCompatActivity

import java.util.LinkedList

class ActivityContainer private constructor() {

    /**
     * 添加Activity
     */
     fun addActivity(aty: AppCompatActivity) {
        activityStack.add(aty)
    }

    fun removeActivity(aty: AppCompatActivity) {
        activityStack.remove(aty)
    }


    /**
     * 退出所有Activity
     */
    fun finishAllActivity() {
        val size = activityStack.size
        for (i in 0 until size) {
            activityStack[i].finish()
        }

        activityStack.clear()
    }

    fun finishAllButNoMeActivity(aty: AppCompatActivity) {
        val size = activityStack.size
        for (i in 0 until size) {
            if (aty != activityStack[i]) {
                activityStack[i].finish()
            }
        }
    }

    /**
     * Linear scan using equals; true on the first match, false for an empty list.
     */
    fun haveThisActivity(aty: AppCompatActivity): Boolean {
        val size = activityStack.size
        for (i in 0 until size) {
            if (aty == activityStack[i]) {
                return true
            }
        }
        return false
    }

    companion object {


        /**
         * stack(栈)，来实现对Activity进行管理：
         * 1.要kill掉这个应用时，就先遍历stack。
         * 2.需要结束的Activity，就直接拿到当前的这个Activity，然后finish即可。
         */
        private val activityStack = LinkedList<AppCompatActivity>()

        /**
         * Created eagerly with the companion, so getInstance returns this one object every time.
         */
        private val instance: ActivityContainer = ActivityContainer()

        fun getInstance(): ActivityContainer = instance
    }

}
