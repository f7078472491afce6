package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiCommonDialogs {

    /* ----------------------------- phone verification ----------------------------- */

    /** Refused when the number is malformed or already belongs to another account. */
    @FormUrlEncoded
    @POST("user/checkPhone")
    fun checkPhone(
        @Field("phoneCountry") countryCode: String,
        @Field("phone") phone: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** sendType 1 = text message, 2 = phone call. The answer's key goes back with the code. */
    @FormUrlEncoded
    @POST("user/phoneVerifyCode")
    fun getPhoneVerifyCode(
        @Field("phoneCountry") countryCode: String,
        @Field("phone") phone: String,
        @Field("sendType") sendType: Int = 1
    ): Flowable<HttpResult<GetPhoneVerifyCodeEntity>>

    /** A right code stores the phone on the caller's profile and marks it verified. */
    @FormUrlEncoded
    @POST("user/verifyPhone")
    fun verifyPhoneWithVerifyCode(
        @Field("phoneCountry") countryCode: String,
        @Field("phone") phone: String,
        @Field("verifyCode") verifyCode: String,
        @Field("verifyKey") key: String
    ): Flowable<HttpResult<BooleanEntity>>

    /* ----------------------------- privacy policy / popups ----------------------------- */

    /** type 1 = agree, 2 = decline the privacy policy / service agreement version id. */
    @FormUrlEncoded
    @POST("app/ppsa")
    fun dealPPSA(
        @Field("id") id: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** The contest popup was shown and closed: it is not shown again for this contest. */
    @FormUrlEncoded
    @POST("app/contestPop")
    fun recordContestPop(@Field("contestId") contestId: String): Flowable<HttpResult<BooleanEntity>>
}
