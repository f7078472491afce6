package com.ralrofen.common.net

import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.data.entity.DraftBottleReplyEntity
import com.ralrofen.common.data.entity.MatchNotSugEntity
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.data.entity.ShowOffPicsEntity
import com.ralrofen.common.data.entity.ValuableIdeaEntity
import com.ralrofen.common.data.entity.ValuableIdeaTypes
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): the app center's
 * mini-modules. Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiCenterModules {

    /** The dating gallery's pictures, with their likes. */
    @get:GET("datingGallery/list")
    val datingGalleryList: Flowable<HttpResult<List<PictureEntity>>>

    /** Likes ([isLike] 1) or unlikes (0) a dating gallery picture. */
    @FormUrlEncoded
    @POST("datingGallery/like")
    fun likePictureForCubs(@Field("photoId") photoId: String, @Field("isLike") isLike: Int): Flowable<HttpResult<BooleanEntity>>

    /** Advice on an uploaded photo ([attachId] from uploadFile). */
    @FormUrlEncoded
    @POST("matchOrNot/suggestion")
    fun aiSuggestionMatchOrNot(@Field("attachId") attachId: String): Flowable<HttpResult<MatchNotSugEntity>>

    /** Throws a drift bottle ([anonymous] 1 hides the thrower; [attachId] an uploaded photo or none). */
    @FormUrlEncoded
    @POST("bottle/post")
    fun postBottle(@Field("descr") descr: String, @Field("anonymous") anonymous: Int, @Field("attachId") attachId: String?): Flowable<HttpResult<Any>>

    /** Picks a bottle from the beach: one thrown by someone else that nobody has picked yet. */
    @FormUrlEncoded
    @POST("bottle/pick")
    fun pickBottle(@Field("anonymous") anonymous: Int): Flowable<HttpResult<DraftBottleEntity>>

    /** The bottles the signed-in user threw or picked, the latest conversation first. */
    @GET("bottle/mine")
    fun getMyBottles(@Query("page") page: Int): Flowable<HttpResult<MutableList<DraftBottleEntity>>>

    /** The replies in a bottle's conversation, oldest first. */
    @GET("bottle/comments")
    fun getBottleCommentList(@Query("relevanceId") relevanceId: String): Flowable<HttpResult<MutableList<DraftBottleReplyEntity>>>

    /** Replies in a bottle's conversation; the answer carries the new comment_id. */
    @FormUrlEncoded
    @POST("bottle/reply")
    fun replyBottleComment(@Field("relevanceId") relevanceId: String, @Field("descr") descr: String): Flowable<HttpResult<Map<String, Any?>>>

    /** Removes a bottle's conversation for the signed-in user. */
    @FormUrlEncoded
    @POST("bottle/delete")
    fun deleteBottle(@Field("relevanceId") relevanceId: String): Flowable<HttpResult<BooleanEntity>>

    /** The topics a valuable idea can be filed under. */
    @GET("valuableIdea/types")
    fun getValuableIdeaTypes(): Flowable<HttpResult<List<ValuableIdeaTypes>>>

    /** Sends an idea: its topic, text (50 to 4000 characters), uploaded photos (attach ids, comma-joined) and a web link. */
    @FormUrlEncoded
    @POST("valuableIdea/post")
    fun postValuableIdea(@Field("typeId") typeId: String, @Field("content") content: String, @Field("pictureIds") pictureIds: String,
                         @Field("tipLink") tipLink: String): Flowable<HttpResult<Any>>

    /** The signed-in user's ideas with review [status] 0 pending, 1 approved, 2 rejected, the latest first. */
    @GET("valuableIdea/list")
    fun getValuableIdeaList(@Query("status") status: Int): Flowable<HttpResult<MutableList<ValuableIdeaEntity>>>

    /** Comments on idea [ideaId]; the answer carries the new commentId. */
    @FormUrlEncoded
    @POST("valuableIdea/comment")
    fun postValuableIdeaComment(@Field("ideaId") ideaId: String, @Field("comment") comment: String): Flowable<HttpResult<Any>>

    /** A page of STD treatment stories, newest or most liked first ([sort] "popular"), of one condition ([disability], "" all). */
    @GET("stdTreatment/list")
    fun getStdTreatmentList(@Query("sort") sort: String, @Query("page_num") page_num: Int, @Query("disability") disability: String): Flowable<HttpResult<List<com.ralrofen.common.data.entity.StdTreatmentStoryEntity>>>

    /** Posts a treatment story (fields "story[title]", "story[details]" ...); answers its storyId. */
    @FormUrlEncoded
    @POST("stdTreatment/add")
    fun addTreatmentStory(@FieldMap story: Map<String, String>): Flowable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("stdTreatment/vote")
    fun voteTreatmentStory(@Field("storyId") storyId: String): Flowable<HttpResult<BooleanEntity>>

    @GET("stdTreatment/comments")
    fun getStdTreatmentCommentList(@Query("storyId") storyId: String, @Query("page_num") page_num: Int): Flowable<HttpResult<com.ralrofen.common.data.entity.StdTreatmentStoryCommentListEntity>>

    @FormUrlEncoded
    @POST("stdTreatment/comment")
    fun addTreatmentStoryComment(@Field("storyId") storyId: String, @Field("content") content: String): Flowable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("stdTreatment/deleteComment")
    fun deleteTreatmentStoryComment(@Field("storyId") storyId: String, @Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /** A page of inspirational stories, as [getStdTreatmentList]. */
    @GET("inspirationalStory/list")
    fun getStdStoryList(@Query("sort") sort: String, @Query("page_num") page_num: Int, @Query("disability") disability: String): Flowable<HttpResult<MutableList<com.ralrofen.common.data.entity.StdInspirationalStoryEntity>>>

    /** Posts an inspirational story (fields "story[subject]", "story[text]" ..., "attaches[i]" uploaded photo ids); answers its storyId. */
    @FormUrlEncoded
    @POST("inspirationalStory/add")
    fun addStdStory(@FieldMap story: Map<String, String>): Flowable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("inspirationalStory/vote")
    fun voteStdStory(@Field("storyId") storyId: String): Flowable<HttpResult<BooleanEntity>>

    @GET("inspirationalStory/comments")
    fun getStdStoryCommentList(@Query("storyId") storyId: String, @Query("page_num") page_num: Int): Flowable<HttpResult<com.ralrofen.common.data.entity.StdTreatmentStoryCommentListEntity>>

    @FormUrlEncoded
    @POST("inspirationalStory/comment")
    fun addStdStoryComment(@Field("storyId") storyId: String, @Field("content") content: String): Flowable<HttpResult<Any>>

    @FormUrlEncoded
    @POST("inspirationalStory/deleteComment")
    fun deleteStdStoryComment(@Field("storyId") storyId: String, @Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /** Show-off posts (photos of [type] 5, luxury): page, offset (page size), sort ("created" / "popular") or self=1 (mine). */
    @GET("photo/showOff/list")
    fun getShowOffPicsList(@QueryMap params: Map<String, String>): Flowable<HttpResult<List<ShowOffPicsEntity>>>

    /** Posts an uploaded photo ([attachId], album [photoType]) as a show-off post with its [brand] and [price] text. */
    @FormUrlEncoded
    @POST("photo/showOff/post")
    fun addPhotoMoreInfo(@Field("attachId") attachId: String, @Field("brand") brand: String, @Field("photoType") photoType: String,
                         @Field("price") price: String): Flowable<HttpResult<BooleanEntity>>

    /** The signed-in user's angel fund application (a new, empty one the first time). */
    @GET("angelFund/result")
    fun getAngleFundResult(): Flowable<HttpResult<AngleFundResultEntity>>

    /** Step one, the company profile; [url] the attach ids of its photos or video (comma-joined). */
    @FormUrlEncoded
    @POST("angelFund/company")
    fun saveFundCompanyInfo(@Field("fund_id") fund_id: String, @Field("category") category: String,
                            @Field("company_name") company_name: String, @Field("url") url: String,
                            @Field("simple_words") simple_words: String, @Field("description") description: String,
                            @Field("top_reason") top_reason: String): Flowable<HttpResult<Any>>

    /** Step two, the project progress. */
    @FormUrlEncoded
    @POST("angelFund/progress")
    fun saveFundProjectProgress(@Field("fund_id") fundId: String, @Field("product_usage") productUsage: String,
                                @Field("progress_status") progressStatus: String, @Field("revenue_status") revenueStatus: String,
                                @Field("work_duration_fulltime") workDuration: String, @Field("url") url: String): Flowable<HttpResult<Any>>

    /** Step three, the market analysis; with it the application goes to review. */
    @FormUrlEncoded
    @POST("angelFund/analysis")
    fun saveFundMarketAnalysis(@Field("fund_id") fund_id: String, @Field("competitive_advantage") competitive_advantage: String,
                               @Field("idea_selection_reason") idea_selection_reason: String,
                               @Field("revenue_strategy") revenue_strategy: String,
                               @Field("idea_research") idea_research: String): Flowable<HttpResult<Any>>

    /** Sends a rejected application, with all its steps, to review again. */
    @FormUrlEncoded
    @POST("angelFund/resubmit")
    fun resubmitAngleFund(@Field("fund_id") fund_id: String, @Field("category") category: String,
                          @Field("company_name") company_name: String, @Field("competitive_advantage") competitive_advantage: String,
                          @Field("description") description: String, @Field("idea_selection_reason") idea_selection_reason: String,
                          @Field("url") url: String, @Field("product_usage") product_usage: String,
                          @Field("progress_status") progress_status: String, @Field("revenue_strategy") revenue_strategy: String,
                          @Field("simple_words") simple_words: String, @Field("top_reason") top_reason: String,
                          @Field("work_duration_fulltime") work_duration_fulltime: String): Flowable<HttpResult<Any>>

    /** The first-date idea categories in their groups, each with how many ideas it holds ([cnt]). */
    @GET("firstDate/categories")
    fun getFirstDateCategory(): Flowable<HttpResult<List<com.ralrofen.common.data.config.PerfectDataCategoryEntity>>>

    /** A page (10 a page) of members' first-date ideas in [categoryId]: by the authors' [gender] (null: all), [sort] "created", "popular" or "oldest". */
    @GET("firstDate/list")
    fun getFirstDateIdeaList(@Query("gender") gender: Long?, @Query("categoryId") categoryId: Long, @Query("sort") sort: String,
                             @Query("page") page: Int): Flowable<HttpResult<com.ralrofen.common.data.entity.FirstDateIdeaListEntity>>

    /** Likes ([status] 1) or unlikes (0) the first-date idea [perfectDateId]; the answer carries no data. */
    @FormUrlEncoded
    @POST("firstDate/likeIdea")
    fun likeFirstDateIdeaList(@Field("perfectDateId") perfectDateId: String, @Field("status") status: Int): Flowable<HttpResult<String?>>
}
