package com.ralrofen.common.net

import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.CaptchaEntity
import com.ralrofen.common.data.entity.FeedbackEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): contacting the
 * team without an account session (suspended account appeal) and feedback.
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiSignLock {

    /** A guest session token for a caller that is not signed in (also handed out in the accessToken header). */
    @FormUrlEncoded
    @POST("user/token")
    fun getToken(@FieldMap params: Map<String, Any>): Flowable<HttpResult<AccessToken>>

    /** A new picture code for the caller's session; captcha = "data:image/png;base64,...". */
    @GET("user/captcha")
    fun getCaptcha(): Flowable<HttpResult<CaptchaEntity>>

    /**
     * Sends a message to the team: email, username, subject, content, attachId (comma-separated
     * ids from uploadFile), phone; code = the picture code, needed when not signed in.
     */
    @FormUrlEncoded
    @POST("user/feedback")
    fun feedback(@FieldMap params: Map<String, Any>): Flowable<HttpResult<FeedbackEntity>>
}
