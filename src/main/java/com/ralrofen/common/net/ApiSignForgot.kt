package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): forgotten or
 * expired password and identity verification at sign-in.
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiSignForgot {

    /**
     * Sends a password-reset email to the account of [email] (no session needed); an unknown
     * email is refused. [sugarWording] "1" asks for the mail's alternative wording.
     */
    @FormUrlEncoded
    @POST("user/forgetPassword")
    fun forgetPassword(
        @Field("email") email: String,
        @Field("sugarWording") sugarWording: String? = null
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Sends a sign-in verification code to the phone number of the account (email + password
     * must match; no session needed). The answer's key goes back to signIn with the code.
     */
    @FormUrlEncoded
    @POST("user/twoFactorPhoneCode")
    fun getTwoFactorPhoneCode(
        @Field("email") email: String,
        @Field("password") password: String
    ): Flowable<HttpResult<GetPhoneVerifyCodeEntity>>
}
