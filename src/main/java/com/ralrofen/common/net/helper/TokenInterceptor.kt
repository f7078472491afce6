package com.ralrofen.common.net.helper

import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.manager.UserManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the access token kept by UserManager with every request, and keeps the token the server
 * hands out (sign-in, register, guest token) in UserManager.
 */
class TokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = UserManager.instance.accessToken?.accessToken
        val request = if (token.isNullOrEmpty()) chain.request()
        else chain.request().newBuilder().header(HEADER, token).build()
        val response = chain.proceed(request)
        response.header(HEADER)?.takeIf { it.isNotEmpty() && it != token }?.let {
            UserManager.instance.accessToken = AccessToken(accessToken = it)
        }
        return response
    }

    companion object {
        const val HEADER = "accessToken"
    }
}
