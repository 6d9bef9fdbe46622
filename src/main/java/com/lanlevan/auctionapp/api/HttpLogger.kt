/*
 * Sends each OkHttp log line to Logcat at debug level under the tag HttpLogInfo.
 */
package com.lanlevan.auctionapp.api

import android.util.Log

import okhttp3.logging.HttpLoggingInterceptor

class HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.d("HttpLogInfo", message)
    }
}
