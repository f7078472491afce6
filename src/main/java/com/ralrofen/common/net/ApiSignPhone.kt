package com.ralrofen.common.net

import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): sign-in with a
 * phone number and a code sent to it.
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiSignPhone {

    /**
     * Sends a sign-in code to a phone number that belongs to an account (no session needed).
     * sendType 1 = text message, 2 = phone call. The answer's key goes back with the code.
     */
    @FormUrlEncoded
    @POST("user/phoneCodeNoLogin")
    fun getPhoneCodeNoLogin(
        @Field("phoneCountry") countryCode: String,
        @Field("phone") phone: String,
        @Field("sendType") sendType: Int = 1
    ): Flowable<HttpResult<GetPhoneVerifyCodeEntity>>

    /** Signs in the account of the phone number when the code is right; a wrong code is refused. */
    @FormUrlEncoded
    @POST("user/phoneSignIn")
    fun phoneVerifySignIn(
        @Field("phoneCountry") countryCode: String,
        @Field("phone") phone: String,
        @Field("verifyKey") verifyKey: String,
        @Field("verifyCode") verifyCode: String
    ): Flowable<HttpResult<UserEntity>>
}
