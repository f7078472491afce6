package com.ralrofen.common.net

import com.ralrofen.common.data.entity.AppCenterReviewDetailEntity
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.data.entity.AppCenterServiceEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ContestEntity
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.TimeLineEntity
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

    /** Posts a friendly joke (a moment of type 15) with optional attachments ("id1,id2"). */
    @FormUrlEncoded
    @POST("timeline/postJoke")
    fun postJokesTimeline(
        @Field("content") content: String,
        @Field("attachIds") attachIds: String?
    ): Flowable<HttpResult<TimeLineEntity>>

    /**
     * A page of the posts of a "more info" category: [sort] "created" (newest), "popular", or a
     * gender key; [userId] limits it to one author; [type] "subscribe" gives the caller's saved posts.
     */
    @GET("moreInfo/list")
    fun getMoreInfoList(
        @Query("categoryName") categoryName: String,
        @Query("keyword") keyword: String?,
        @Query("sort") sort: String?,
        @Query("size") size: Int,
        @Query("page") page: Int,
        @Query("userId") userId: String? = null,
        @Query("type") type: String? = null
    ): Flowable<HttpResult<List<MoreInfoStoryEntity>>>

    /** Comments of [userId]'s post in a category (id or name), from offset [from]. */
    @GET("moreInfo/comments")
    fun getMoreInfoComments(
        @Query("categoryId") categoryId: String,
        @Query("size") size: Int,
        @Query("userId") userId: String,
        @Query("from") from: Int
    ): Flowable<HttpResult<List<MoreInfoComment>>>

    @FormUrlEncoded
    @POST("moreInfo/comment")
    fun postMoreInfoComment(
        @Field("categoryId") categoryId: String,
        @Field("userId") userId: String,
        @Field("content") content: String
    ): Flowable<HttpResult<MoreInfoComment>>

    @FormUrlEncoded
    @POST("moreInfo/comment/delete")
    fun deleteMoreInfoComments(@Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /** Votes (likes, [type] 1) or takes the vote back ([type] 0) on [userId]'s post. */
    @FormUrlEncoded
    @POST("moreInfo/vote")
    fun moreInfoVote(
        @Field("categoryId") categoryId: String,
        @Field("userId") userId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** Saves [userId]'s post to the caller's bookmarks. */
    @FormUrlEncoded
    @POST("moreInfo/subscribe")
    fun moreInfoSubscribe(@Field("categoryId") categoryId: String, @Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("moreInfo/unsubscribe")
    fun moreInfoUnSubscribe(@Field("categoryId") categoryId: String, @Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * A page of the help center: [sort] "distance", "created", "offerhelp" or "askforhelp";
     * [userId] limits it to that user's own post.
     */
    @GET("helpCenter/list")
    fun getHelpCenterList(
        @Query("size") size: Int,
        @Query("sort") sort: String,
        @Query("page") page: Int,
        @Query("userId") userId: String?
    ): Flowable<HttpResult<List<ItemHelpCenterEntity>>>

    /** Deletes the caller's own help-center post. */
    @POST("helpCenter/delete")
    fun deleteHelp(): Flowable<HttpResult<BooleanEntity>>

    /** Likes ([type] 1) or unlikes (0) the help-center post of [userId]. */
    @FormUrlEncoded
    @POST("helpCenter/like")
    fun likeHelpCenter(@Field("userId") userId: String, @Field("type") type: Int): Flowable<HttpResult<BooleanEntity>>

    @GET("helpCenter/comments")
    fun getHelpCenterComment(
        @Query("size") size: Int,
        @Query("page") page: Int,
        @Query("userId") userId: String
    ): Flowable<HttpResult<List<HelpCenterCommentsEntity>>>

    /** Comments on the help-center post of [userId]; the answer carries the new comment's id. */
    @FormUrlEncoded
    @POST("helpCenter/comment")
    fun commentHelpCenter(
        @Field("content") content: String,
        @Field("userId") userId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<HelpCenterCommentsEntity>>

    @FormUrlEncoded
    @POST("helpCenter/comment/delete")
    fun deleteCommentHelpCenter(@Field("commentId") commentId: String, @Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>
}
