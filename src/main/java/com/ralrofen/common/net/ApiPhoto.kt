package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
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
interface ApiPhoto {

    /** type: "upVote" like, "cancel" take the like back, "downVote" dislike. */
    @FormUrlEncoded
    @POST("photo/like")
    fun likeUserPhoto(
        @Field("userId") userId: String,
        @Field("attachId") attachId: String,
        @Field("type") type: String
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("user/block")
    fun blockUser(
        @Field("userId") userId: String,
        @Field("reason") reason: String? = null
    ): Flowable<HttpResult<BooleanEntity>>

    /** Reports an image (type "8") or a custom sticker (type "10") sent in a chat. */
    @FormUrlEncoded
    @POST("photo/reportChatImage")
    fun reportChatImage(
        @Field("userId") userId: String,
        @Field("reason") reason: String,
        @Field("content") content: String,
        @Field("type") type: String,
        @Field("messageId") messageId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Asks [userId] to post (more) photos. */
    @FormUrlEncoded
    @POST("photo/invitePost")
    fun inviteUserPostPhoto(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** action: "request" my access, "share" / "notshare" my album with [userId]. */
    @FormUrlEncoded
    @POST("photo/privateAlbum")
    fun actionPrivateAlbum(
        @Field("userId") userId: String,
        @Field("action") action: String
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("video/deleteProfileVideo")
    fun deleteProfileVideo(@Field("attachId") attachId: String): Flowable<HttpResult<BooleanEntity>>
}
