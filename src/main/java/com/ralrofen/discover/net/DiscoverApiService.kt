/*
 * Builds one Retrofit client for the discover endpoints and shares it through api. Requests go to
 * Host.API_URL with a 15-second connect timeout and a 30-second read timeout, and each one passes
 * through a TokenInterceptor. Gson converts the bodies, and the RxJava2 adapter lets methods
 * return Flowable.
 */
package com.ralrofen.discover.net

import com.ralrofen.common.net.ApiDiscover
import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.TokenInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The discover part of the app's HTTP API ([ApiDiscover]), on the same host as
 * [com.ralrofen.common.net.ApiService]. Every answer is an HttpResult envelope.
 */
@JvmSuppressWildcards
interface DiscoverApiService : ApiDiscover {

    companion object {
        /**
         * Built on first access. Kotlin's default lazy is synchronized, so every caller gets the
         * same instance.
         */
        val api: DiscoverApiService by lazy {
            Retrofit.Builder()
                .baseUrl(Host.API_URL)
                .client(
                    OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(TokenInterceptor())
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(DiscoverApiService::class.java)
        }
    }
}
