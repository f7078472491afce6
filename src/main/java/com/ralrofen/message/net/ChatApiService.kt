package com.ralrofen.message.net

import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.TokenInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The chat part of the app's HTTP API (conversations, chat rooms), on the same host as
 * [com.ralrofen.common.net.ApiService]. Every answer is an HttpResult envelope.
 */
@JvmSuppressWildcards
interface ChatApiService : ChatApiConversations, ChatApiRooms {

    companion object {
        val chat_api: ChatApiService by lazy {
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
                .create(ChatApiService::class.java)
        }
    }
}
