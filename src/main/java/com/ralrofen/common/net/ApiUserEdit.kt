package com.ralrofen.common.net

import com.google.gson.JsonElement
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.SpecificQuestionResultEntity
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.data.entity.StoryResultEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): the Me tab and profile editing.
 * Paths here and the stand-in server's table (stubs/server, UserEditRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiUserEdit {

    /** Saves a "more info" section ("categoryName", "moreInfoData[...]"); answers its attachments. */
    @FormUrlEncoded
    @POST("user/updateMoreInfo")
    fun updateMoreInfo(@FieldMap params: Map<String, String>): Flowable<HttpResult<StoryResultEntity>>

    /** Saves my first-date idea ("firstDate[...]": content, place, categoryId, city/state/countryId, attachIds or videoIds). */
    @FormUrlEncoded
    @POST("user/firstDate/update")
    fun updateFirstIdea(@FieldMap params: Map<String, String>): Flowable<HttpResult<com.ralrofen.common.data.entity.FirstDateIdeaResultEntity>>

    /** Saves my help-center entry ("help", "type"). */
    @FormUrlEncoded
    @POST("user/helpCenter")
    fun updateUserHelpCenter(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /** Unlinks my Instagram account. */
    @POST("user/instagram/disconnect")
    fun disconnectIns(): Flowable<HttpResult<BooleanEntity>>

    /** Adds (or, with [questionId], rewrites) one of my specific questions. */
    @FormUrlEncoded
    @POST("specificQuestion/save")
    fun addSpecificQuestion(@Field("question") question: String, @Field("questionId") questionId: String? = null): Flowable<HttpResult<SpecificQuestionResultEntity>>

    @FormUrlEncoded
    @POST("specificQuestion/delete")
    fun delSpecificQuestion(@Field("questionId") questionId: String): Flowable<HttpResult<BooleanEntity>>

    /** The specific questions of [userId]. */
    @GET("specificQuestion/list")
    fun getSpecificQuestion(@Query("userId") userId: String): Flowable<HttpResult<List<QuestionEntity>>>

    /** Comments on questions [questionIds] (comma separated): an object questionId -> list. */
    @GET("specificQuestion/answers")
    fun getSpecificQuestionAnswers(@Query("questionIds") questionIds: String): Flowable<HttpResult<JsonElement>>

    /** Comments on (or replies within) a specific question: "answer[questionId]", "answer[text]", "answer[commentId]". */
    @FormUrlEncoded
    @POST("specificQuestion/answer")
    fun addSpecificQuestionAnswer(@FieldMap params: Map<String, String>): Flowable<HttpResult<SpecificQuestionResultEntity>>

    @FormUrlEncoded
    @POST("specificQuestion/answer/delete")
    fun delSpecificQuestionAnswers(@Field("answerId") answerId: String): Flowable<HttpResult<BooleanEntity>>

    /** Fun questions not answered yet. */
    @GET("question/list")
    fun getQuestionList(): Flowable<HttpResult<List<QuestionEntity>>>

    /** The fun questions I answered. */
    @GET("question/answeredListBySelf")
    fun getAnsweredListBySelf(): Flowable<HttpResult<List<QuestionEntity>>>

    @FormUrlEncoded
    @POST("question/answer")
    fun answerQuestion(@Field("questionId") questionId: String, @Field("answerId") answerId: String): Flowable<HttpResult<AnswerQuestionResultEntity>>

    @FormUrlEncoded
    @POST("question/updateAnswer")
    fun updateAnswerQuestion(@Field("questionId") questionId: String, @Field("answerId") answerId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("question/skip")
    fun skipQuestion(@Field("questionId") questionId: String): Flowable<HttpResult<BooleanEntity>>

    /** Songs for my profile: the popular ones ([type] 1) or those matching [keyword] ([type] 0). */
    @GET("music/spotify")
    fun getSpotifyMusic(@Query("type") type: Int, @Query("keyword") keyword: String? = null): Flowable<HttpResult<List<SpotifyMusicEntity>>>

    /** Keeps ("status" 1, "music[...]") or removes ("status" 0) my profile song. */
    @FormUrlEncoded
    @POST("music/save")
    fun saveSpotifyMusic(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>
}
