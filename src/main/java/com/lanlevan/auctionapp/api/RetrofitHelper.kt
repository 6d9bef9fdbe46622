/*
 * Builds one Retrofit client that the whole app shares. The init block configures OkHttp
 * (timeouts, retry, logging, no proxy) and the Gson converter, then resetApp creates mRetrofit.
 * getInstance creates the helper on its first call and returns that same object afterwards. server
 * turns it into a RetrofitService.
 */
package com.lanlevan.auctionapp.api

import android.content.Context

import com.google.gson.GsonBuilder

import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitHelper
private constructor(private val mCntext: Context) {
    // Only the request line and status are logged; bodies carry passwords and payment codes
    private val logInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor(HttpLogger()).setLevel(HttpLoggingInterceptor.Level.BASIC)
    // client and factory must be assigned before init() runs, because resetApp reads both of them.
    private var client: OkHttpClient
    private var mRetrofit: Retrofit? = null
    val server: RetrofitService
        get() = mRetrofit!!.create(RetrofitService::class.java)
    private var factory: GsonConverterFactory

    init {
        // Connecting fails after 10 seconds and each read after 20 seconds.
        val builder = OkHttpClient().newBuilder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        client = builder.addInterceptor(logInterceptor)
            .proxy(Proxy.NO_PROXY)
            .build()
        factory = GsonConverterFactory.create(GsonBuilder().create())
        init()
    }

    private fun init() {
        resetApp()
    }

    private fun resetApp() {
        mRetrofit = Retrofit.Builder()
            .addConverterFactory(factory)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(client)
            // The system property points the app at another backend, such as a local stand-in.
            .baseUrl(System.getProperty("auctionapp.baseUrl") ?: BaseUrl.BASE_START_URL)
            .build()
    }

    companion object {
        /**
         * The context from the first call is kept for as long as the instance lives, and contexts
         * passed later are ignored.
         */
        private var instance: RetrofitHelper? = null

        fun getInstance(context: Context): RetrofitHelper {
            if (instance == null) {
                instance = RetrofitHelper(context)
            }
            return instance!!
        }
    }
}
