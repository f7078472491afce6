package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.MillionaireQuestionEntity
import com.ralrofen.common.data.entity.MillionaireScoreEntity
import com.ralrofen.common.data.entity.SocialMediaBadgesEntity
import com.ralrofen.common.data.entity.UnscaleWeddingEntity
import com.ralrofen.common.data.entity.WeddingCityInfoEntity
import com.ralrofen.common.data.entity.StdDetailsEntity
import com.ralrofen.common.data.entity.StdQuestionListEntity
import com.ralrofen.common.data.entity.StdTypeEntity
import com.ralrofen.common.data.entity.StdVoteEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService]: more of the app center's small modules (life wish, career stories, ...).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiAppCenterMore {

    /** Saves the caller's life wish (50 characters at least); it also shows in the life wish list. */
    @FormUrlEncoded
    @POST("user/wish")
    fun updateWishInfo(@Field("content") content: String): Flowable<HttpResult<BooleanEntity>>

    /** Adds a career story: "experience[jobName]", "[companyName]", "[jobDescription]", "[jobStartDate]", "[jobEndDate]", "[isHighlight]". */
    @FormUrlEncoded
    @POST("vitae/save")
    fun saveVitae(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /** Changes the caller's career story "experience[id]" (the same fields as [saveVitae]). */
    @FormUrlEncoded
    @POST("vitae/update")
    fun updateVitae(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /** The STD types of the anonymous Q&A; the first ("0") stands for all of them. */
    @GET("std/types")
    fun stdTypes(): Flowable<HttpResult<List<StdTypeEntity>>>

    /** A page of questions of [stdType] (a type's name); [myQuestion] / [myAnswer] 1 = only the caller's questions / those they answered. */
    @GET("std/questions")
    fun getStdQaList(
        @Query("stdType") stdType: String,
        @Query("myQuestion") myQuestion: Int,
        @Query("myAnswer") myAnswer: Int,
        @Query("page") page: Int
    ): Flowable<HttpResult<StdQuestionListEntity>>

    /** Asks a question anonymously (15 characters at least); the answer carries its id. */
    @FormUrlEncoded
    @POST("std/question/add")
    fun stdAddQuestion(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("notify") notify: String,
        @Field("aiReply") aiReply: String,
        @Field("stdTypeId") stdTypeId: String
    ): Flowable<HttpResult<IntEntity>>

    @GET("std/question")
    fun getStdDetails(@Query("questionId") questionId: String): Flowable<HttpResult<StdDetailsEntity>>

    /** Likes the question, or takes the like back. */
    @FormUrlEncoded
    @POST("std/question/like")
    fun stdLikeQuestion(@Field("questionId") questionId: String): Flowable<HttpResult<StdVoteEntity>>

    /** Answers a question; [anonymously] "1" hides the caller's name. */
    @FormUrlEncoded
    @POST("std/answer/add")
    fun stdAddAnswer(
        @Field("questionId") questionId: String,
        @Field("content") content: String,
        @Field("anonymously") anonymously: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Likes the answer, or takes the like back. */
    @FormUrlEncoded
    @POST("std/answer/like")
    fun stdLikeAnswer(@Field("answerId") answerId: String): Flowable<HttpResult<StdVoteEntity>>

    /** Deletes the caller's own answer. */
    @FormUrlEncoded
    @POST("std/answer/delete")
    fun stdDeleteAnswer(@Field("answerId") answerId: String): Flowable<HttpResult<BooleanEntity>>

    /** The user's last result of test [type] (1 millionaire, 2 billionaire); ERROR_NO_QUIZ_HISTORY when never taken. */
    @GET("quiz/history")
    fun getQuizHistory(@Query("type") type: Int, @Query("userId") userId: String): Flowable<HttpResult<MillionaireScoreEntity>>

    /** The questions of test [type]. */
    @GET("quiz/questions")
    fun getQuizQuesList(@Query("type") type: Int): Flowable<HttpResult<List<MillionaireQuestionEntity>>>

    /** Saves the chosen option ids ("a,b,c", one a question) of test [type]; the answer carries the score. */
    @FormUrlEncoded
    @POST("quiz/save")
    fun saveMillionaireResult(
        @Field("type") type: Int,
        @Field("result") result: String,
        @Field("userId") userId: String
    ): Flowable<HttpResult<MillionaireScoreEntity>>

    /** The caller's social media badges, one a platform (TikTok, Facebook, YouTube, Twitter, Instagram, other). */
    @GET("socialBadges/list")
    fun getSocialBadgesList(): Flowable<HttpResult<List<SocialMediaBadgesEntity>>>

    /** Sends the account [url] and screenshots ([attachIds], "a,b") of platform [type] for review. */
    @FormUrlEncoded
    @POST("socialBadges/submit")
    fun submitSocialBadges(
        @Field("url") url: String,
        @Field("attachIds") attachIds: String,
        @Field("type") type: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** A page of the upscale wedding companies of city [cityId] (null: of every city). */
    @GET("wedding/list")
    fun getUnscaleWeddingInfo(@Query("page") page: Int, @Query("cityId") cityId: Int?): Flowable<HttpResult<List<UnscaleWeddingEntity>>>

    /** The cities the wedding list can show. */
    @GET("wedding/cities")
    fun getWeddingCityInfo(): Flowable<HttpResult<WeddingCityInfoEntity>>

    /** Adds a wedding company: "param[subject]", "[address]", "[country]", "[state]", "[city]", "[phone]", "[url]", "[content]", "[attachId]". */
    @FormUrlEncoded
    @POST("wedding/add")
    fun postWeddingCompanyInfo(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>
}
