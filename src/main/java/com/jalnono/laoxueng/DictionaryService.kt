/*
 * Builds the HTTP clients and Retrofit services once, the first time the object is used, and
 * exposes them as api, downloadApi and healthApi. The main server and the download server each get
 * their own Retrofit instance. healthApi uses the download server too, but through a client with
 * shorter timeouts. The system properties are read only at that first use, so setting them later
 * has no effect.
 */
package com.jalnono.laoxueng

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DictionaryService {
    // Settings (JVM system properties) whose defaults are the server's addresses, so tests and the
    // start can point the app at a server on this machine.
    private val BASE_URL = System.getProperty("laoxueng.baseUrl", "http://203.0.113.10:81/")
    private val DOWNLOAD_BASE_URL = System.getProperty("laoxueng.downloadBaseUrl", "http://203.0.113.10:8083/")

    private val logging = HttpLoggingInterceptor().apply {
        // 调试版输出完整请求/响应体，正式版只输出基本信息
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * Reads may stall up to 240 seconds before failing, and every service except healthApi uses
     * this client.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(logging)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(240, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * newBuilder keeps the logging interceptor and shares client's connection pool. Only the read
     * limit drops to 30 seconds, so a health probe fails quickly.
     */
    private val healthClient = client.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val downloadRetrofit = Retrofit.Builder()
        .baseUrl(DOWNLOAD_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val healthRetrofit = Retrofit.Builder()
        .baseUrl(DOWNLOAD_BASE_URL)
        .client(healthClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val api: DictionaryApi = retrofit.create(DictionaryApi::class.java)
    val downloadApi: DownloadApi = downloadRetrofit.create(DownloadApi::class.java)
    val healthApi: DownloadApi = healthRetrofit.create(DownloadApi::class.java)
}
