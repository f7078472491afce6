package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BlogCommentEntity
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.BlogReplyEntity
import com.ralrofen.common.data.entity.BlogListResultEntity
import com.ralrofen.common.data.entity.BlogSettingEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.LikeBlogResultEntity
import com.ralrofen.common.data.entity.TagEntity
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

    /** One post (the detail page); counts a view. */
    @GET("blog/detail")
    fun getBlogById(@Query("blogId") blogId: String): Flowable<HttpResult<BlogEntity>>

    /** A page of a post's comments, newest first, each with its first page of replies. */
    @GET("blog/comments")
    fun getBlogComment(
        @Query("blogId") blogId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Flowable<HttpResult<List<BlogCommentEntity>>>

    /** Page [page] of the replies under comment [commentId]. */
    @GET("blog/replies")
    fun getBlogRepliesByComment(@Query("commentId") commentId: String, @Query("page") page: Int): Flowable<HttpResult<List<BlogReplyEntity>>>

    /** Comments on a post, or replies to comment [parentId]; the answer's "commentId" is the new one's. */
    @FormUrlEncoded
    @POST("blog/comment/add")
    fun addBlogComment(
        @Field("blogId") blogId: String,
        @Field("content") content: String,
        @Field("parentId") parentId: String?
    ): Flowable<HttpResult<Map<String, Any?>>>

    /** Deletes a comment (with its replies) or a reply. */
    @FormUrlEncoded
    @POST("blog/comment/delete")
    fun deleteBlogComment(@Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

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

    /** The tags a post can carry. */
    @GET("blog/tags")
    fun getBlogTags(): Flowable<HttpResult<List<TagEntity>>>

    /** The signed-in user's blog name and description. */
    @GET("blog/setting")
    fun getBlogSetting(): Flowable<HttpResult<BlogSettingEntity>>

    /** Names the signed-in user's blog (the first time). */
    @FormUrlEncoded
    @POST("blog/setting/create")
    fun createBlogSetting(@Field("name") name: String, @Field("description") description: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("blog/setting/update")
    fun updateBlogSetting(@Field("name") name: String, @Field("description") description: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * Enters a post in the running help-fund contest: "blog[title]", "blog[content]",
     * "blog[attachId]", "blog[hashtagId]", "blog[contestId]".
     */
    @FormUrlEncoded
    @POST("blog/contest/post")
    fun postBlog(@FieldMap params: Map<String, String>): Flowable<HttpResult<BlogEntity>>

    /** Saves the edit of contest entry "blog[blogId]" (fields as [postBlog]). */
    @FormUrlEncoded
    @POST("blog/contest/update")
    fun updateBlog(@FieldMap params: Map<String, String>): Flowable<HttpResult<BlogEntity>>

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
