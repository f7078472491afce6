package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.QuestionResultEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.user.entity.BisexualTendencyQuestionEntity
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService]: my custom hobby tags, the bisexual-tendency test, photo access, feedback and verifications.
 * Paths here and the stand-in server's table (stubs/server, UserMoreRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiUserMore {

    /** Adds one of my own hobby tags; answers its id. */
    @FormUrlEncoded
    @POST("user/customizedHobby/add")
    fun addCustomizedHobby(@Field("content") content: String): Flowable<HttpResult<IntEntity>>

    /** Deletes one of my own hobby tags. */
    @FormUrlEncoded
    @POST("user/customizedHobby/delete")
    fun deleteHobby(@Field("id") id: String): Flowable<HttpResult<BooleanEntity>>

    /** The questions of the bisexual-tendency test. */
    @GET("bisexualTendency/questions")
    fun getBisexualTendencyQuestions(): Flowable<HttpResult<List<BisexualTendencyQuestionEntity>>>

    /** Hands in my answers ("questionId:answerId" joined by ","); answers my score. */
    @FormUrlEncoded
    @POST("bisexualTendency/submit")
    fun submitBisexualTendency(@Field("answers") answers: String): Flowable<HttpResult<QuestionResultEntity>>

    /** The score of a user's last test. */
    @GET("bisexualTendency/result")
    fun getBisexualTendencyResult(@Query("userId") userId: String): Flowable<HttpResult<QuestionResultEntity>>

    /** The users I shared my private album with, a page at a time. */
    @GET("photo/privateAlbum/shared")
    fun getSharedPrivatePhotoList(@Query("page") page: Int): Flowable<HttpResult<List<ManagePhotoUserEntity>>>

    /** The users asking to see my private album, a page at a time. */
    @GET("photo/privateAlbum/requests")
    fun getPrivatePhotoRequestList(@Query("page") page: Int): Flowable<HttpResult<List<ManagePhotoUserEntity>>>

    /** The users who asked me to post public photos, a page at a time. */
    @GET("photo/publicRequests")
    fun getRequestPublicPhotos(@Query("page") page: Int): Flowable<HttpResult<List<ManagePhotoUserEntity>>>

    /** Removes [userId]'s request for my public photos. */
    @FormUrlEncoded
    @POST("photo/publicRequest/delete")
    fun deletePhotoRequest(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Marks [userId]'s request for my public photos as seen. */
    @FormUrlEncoded
    @POST("photo/publicRequest/read")
    fun requestPhotoRead(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Fun questions not answered yet, of one category ("0" = all). */
    @GET("question/list")
    fun getQuestionList(@Query("categories") categories: String): Flowable<HttpResult<List<QuestionEntity>>>
}
