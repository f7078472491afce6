package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.BlogListResultEntity
import com.ralrofen.common.data.entity.BlogSettingEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.LikeBlogResultEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiBlog {

    /**
     * A page of the blog list: "page", "offset" (page size) and the filter pairs of the chosen
     * sort ("sort" = "popular", "find[following]" = "1", "find[type]" = "poll", "find[userId]").
     */
    @GET("blog/list")
    fun getBlogs(@QueryMap params: Map<String, String>): Flowable<HttpResult<BlogListResultEntity>>

    /** A page of the posts of user [profileId]. */
    @GET("blog/list")
    fun getBlogs(
        @Query("find[userId]") profileId: Int,
        @Query("page") page: Int
    ): Flowable<HttpResult<BlogListResultEntity>>

    /** A page of the posts carrying hashtag [hashTagId]. */
    @GET("blog/list")
    fun getBlogsByHashTagId(
        @Query("find[hashtagId]") hashTagId: String,
        @Query("page") page: Int
    ): Flowable<HttpResult<BlogListResultEntity>>

    /** Likes the post, or takes the like back when the signed-in user already liked it. */
    @FormUrlEncoded
    @POST("blog/like")
    fun likeBlog(@Field("blogId") blogId: String): Flowable<HttpResult<LikeBlogResultEntity>>

    @FormUrlEncoded
    @POST("blog/delete")
    fun deleteBlog(@Field("blogId") blogId: String): Flowable<HttpResult<BooleanEntity>>

    /** Votes for a poll option (one vote per poll). */
    @FormUrlEncoded
    @POST("blog/poll")
    fun blogPoll(@Field("optionId") optionId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("blog/follow")
    fun blogFollow(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("blog/unfollow")
    fun blogUnFollow(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** The signed-in user's blog name and description. */
    @GET("blog/setting")
    fun getBlogSetting(): Flowable<HttpResult<BlogSettingEntity>>

    /** The running contests' entries shown on top of the blog list. */
    @GET("blog/contest")
    fun getContest(): Flowable<HttpResult<List<BlogEntity>>>

    /**
     * Posts a blog post, or saves the edit of post [blogId] when it is not empty. [attachIds] and
     * [hashtagIds] are comma-separated; [pollOptions] the poll's options ("" = no poll).
     */
    @FormUrlEncoded
    @POST("blog/post")
    fun postBlog(
        @Field("blogId") blogId: String,
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("youtubeUrl") youtubeUrl: String,
        @Field("attachIds") attachIds: String,
        @Field("hashtagIds") hashtagIds: String,
        @Field("pollOptions") pollOptions: String
    ): Flowable<HttpResult<BlogEntity>>
}
