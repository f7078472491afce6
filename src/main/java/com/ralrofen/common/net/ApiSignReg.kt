package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): sign-up.
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiSignReg {

    /** result = true when no account uses the email; a taken email is refused (ERROR_EMAIL_EXISTS). */
    @FormUrlEncoded
    @POST("user/checkEmail")
    fun checkEmail(@Field("email") email: String): Flowable<HttpResult<BooleanEntity>>

    /** result = true when the username is free; a taken one is refused. */
    @FormUrlEncoded
    @POST("user/checkUsername")
    fun checkUsername(@Field("username") username: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * Creates the account from the sign-up answers (form keys "user[gender]", "user[email]", ...)
     * and signs it in: answers the new profile, with the session token in the accessToken header.
     */
    @FormUrlEncoded
    @POST("user/register")
    fun register(
        @FieldMap params: Map<String, String>,
        @Field("fcmToken") fcmToken: String
    ): Flowable<HttpResult<UserEntity>>
}
