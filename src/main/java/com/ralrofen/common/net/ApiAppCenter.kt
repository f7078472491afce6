package com.ralrofen.common.net

import com.ralrofen.common.data.entity.AppCenterReviewDetailEntity
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.data.entity.AppCenterServiceEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ContestEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiAppCenter {

    /** All app center items with their reviews; sort 1 = newest first, 2 = most popular first. */
    @GET("appCenter/items")
    fun getAppCenterItems(@Query("sort") sort: Int): Flowable<HttpResult<List<AppCenterServiceEntity>>>

    /** The ids of the signed-in user's own apps, in their order. */
    @GET("appCenter/myApps")
    fun getAppCenter(): Flowable<HttpResult<List<Int>>>

    /** Replaces the user's own apps with [ids] ("7,3,5", in this order; "" = none). */
    @FormUrlEncoded
    @POST("appCenter/myApps")
    fun updateAppCenter(@Field("ids") ids: String): Flowable<HttpResult<BooleanEntity>>

    /** Counts a tap on an app center item (it orders the "most popular" sort). */
    @FormUrlEncoded
    @POST("appCenter/track")
    fun trackAppCenterEvent(@Field("id") appCenterId: Int): Flowable<HttpResult<BooleanEntity>>

    /** The blog contests of [type] (2 = help fund). */
    @GET("contest/list")
    fun getContestList(@Query("type") type: Int): Flowable<HttpResult<List<ContestEntity>>>

    /** A page of the reviews of an app center item, with its rating summary. */
    @GET("appCenter/reviews")
    fun getAppCenterReviewList(
        @Query("appCenterId") appCenterId: String,
        @Query("page") page: Int
    ): Flowable<HttpResult<AppCenterReviewDetailEntity>>

    /** Reviews an app center item (score 1-5); the answer carries the new review's id. */
    @FormUrlEncoded
    @POST("appCenter/review/add")
    fun addAppCenterReview(
        @Field("content") content: String,
        @Field("appCenterId") appCenterId: Int,
        @Field("score") score: Int
    ): Flowable<HttpResult<AppCenterReviewEntity>>

    @FormUrlEncoded
    @POST("appCenter/review/edit")
    fun editAppCenterReview(
        @Field("content") content: String,
        @Field("reviewId") reviewId: String,
        @Field("score") score: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** Likes the review, or takes the like back when the user already liked it. */
    @FormUrlEncoded
    @POST("appCenter/review/like")
    fun likeAppCenterReview(@Field("reviewId") reviewId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("appCenter/review/delete")
    fun deleteAppCenterReview(@Field("reviewId") reviewId: String): Flowable<HttpResult<BooleanEntity>>
}
