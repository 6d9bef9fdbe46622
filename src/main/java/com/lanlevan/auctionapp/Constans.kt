package com.lanlevan.auctionapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Stored settings and the login state, kept in SharedPreferences so they outlive the process.
 */
object Constans {

    const val wxAppId = "YOUR_WECHAT_APP_ID"
    const val shareLink = "https://example.com/auctionapp/download"

    /**
     * The preferences are fetched on each access through MyApp.context, so nothing here works
     * before MyApp.onCreate has run.
     */
    private val sp: SharedPreferences
        get() = MyApp.context.getSharedPreferences("auction_app", Context.MODE_PRIVATE)

    /**
     * The ?: covers a stored null, so callers always get a String.
     */
    private fun read(key: String, def: String): String = sp.getString(key, def) ?: def

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    private fun write(key: String, value: String) = sp.edit().putString(key, value).apply()

    /** Id of the logged-in user; "" when logged out. */
    var userId: String
        get() = read("userId", "")
        set(value) = write("userId", value)

    /** The logged-in user's record (LoginResultM.DataBean) as JSON; "" when logged out. */
    var userInfo: String
        get() = read("userInfo", "")
        set(value) = write("userInfo", value)

    /** "0" until the privacy agreement is accepted, then "1". */
    var xieYiShow: String
        get() = read("xieYiShow", "0")
        set(value) = write("xieYiShow", value)

    /** Search terms as a JSON list, newest first; "" when empty. */
    var searchHistory: String
        get() = read("searchHistory", "")
        set(value) = write("searchHistory", value)

    /**
     * Any non-empty userId counts as logged in.
     */
    fun isLogin(): Boolean = userId != ""
}
