/*
 * Builds one shared Retrofit service for the HUB API on first use. The first access to api creates
 * retrofit, which in turn builds the OkHttp client and its logging interceptor. The base URL is
 * read once at that moment, so setting the system property afterwards has no effect.
 */
package com.norretec.bingwaspeedstarhub

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HubApiClient {
    private const val BASE_URL = "https://api.hub-service.example/"

    /** The setting hub.api.url (a system property) points the app at another HUB server. */
    private const val BASE_URL_SETTING = "hub.api.url"

    /**
     * BASIC logs only request and response lines, without headers or bodies.
     */
    private val loggingInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
    }

    /**
     * The 45-second call timeout bounds the whole call, including retries after connection
     * failures.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * The system property wins over BASE_URL when set, and Retrofit rejects a base URL that does
     * not end in a slash.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_SETTING) ?: BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Concurrent first callers share the one synchronized initialisation, so only one service
     * instance is created.
     */
    val api: HubApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        retrofit.create(HubApiService::class.java)
    }
}
