package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.SurveyUserOriginEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): what the
 * one-to-one chat screen asks. Paths here and the stand-in server's table (stubs/server) must stay
 * the same.
 */
@JvmSuppressWildcards
interface ApiChat {

    /** The questions of the "where did you hear of us" survey. */
    @GET("survey/questions")
    fun getSurveyQuestions(): Flowable<HttpResult<MutableList<SurveyUserOriginEntity>>>

    /** Whether I answered the survey already (result). */
    @GET("survey/joined")
    fun getSurveyJoined(): Flowable<HttpResult<BooleanEntity>>

    /** Opens my private album to [userId], who asked to see it. */
    @FormUrlEncoded
    @POST("chat/privateAlbum/accept")
    fun accessPrivateAlbum(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Turns down [userId]'s request to see my private album. */
    @FormUrlEncoded
    @POST("chat/privateAlbum/reject")
    fun rejectPrivateAlbum(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>
}
