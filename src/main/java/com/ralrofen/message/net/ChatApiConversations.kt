package com.ralrofen.message.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Part of [ChatApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ChatApiConversations {

    /**
     * My conversations (matches and everyone I exchanged messages with), pinned first, then by the
     * last message. With [groupRoomId] each row's invitedRoom tells whether that partner was
     * already invited to the topic room.
     */
    @GET("chat/users")
    fun chatUsers(
        @Query("page") page: Int,
        @Query("groupRoomId") groupRoomId: String = "",
    ): Flowable<HttpResult<List<ChatUsersListEntity>>>

    /** My conversation with [userId] (also when it has no message yet). */
    @GET("chat/user")
    fun chatUser(@Query("userId") userId: String): Flowable<HttpResult<ChatUsersListEntity>>

    /** My conversations whose partner's name contains [username]. */
    @GET("chat/users/search")
    fun chatUsersSearch(
        @Query("page") page: Int,
        @Query("username") username: String,
    ): Flowable<HttpResult<List<ChatUsersListEntity>>>

    /** Pins my conversation with [userId] to the top (premium members). */
    @FormUrlEncoded
    @POST("chat/setTop")
    fun chatSetTop(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("chat/cancelTop")
    fun chatCancelTop(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Removes my conversation with [userId] from my list (the partner keeps theirs). */
    @FormUrlEncoded
    @POST("chat/delete")
    fun deleteConversation(@Field("userId") userId: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * Tells the server the Messages list is open, so messages already waiting are no longer sent
     * as offline pushes.
     */
    @POST("chat/offlinePush")
    fun getOfflinePushNotification(): Flowable<HttpResult<BooleanEntity>>

    /**
     * Records a video call between sender and receiver (the chat socket carries the call itself).
     */
    @FormUrlEncoded
    @POST("chat/saveVideoChat")
    fun saveVideoChat(@Field("sender") sender: String, @Field("receiver") receiver: String): Flowable<HttpResult<BooleanEntity>>

    /** The GIF categories of the sticker panel (ws helper, for TenorGifManager). */
    @GET("chat/tenorCategories")
    fun getTenorCategories(): Flowable<HttpResult<com.ralrofen.message.entity.TenorCategoriesEntity>>

    /**
     * My messages with the user "profId", newest first, "offset" a "page"; reading them marks the
     * partner's messages read (unless "report" is 1).
     */
    @GET("chat/history")
    fun historyMessages(@QueryMap params: Map<String, Any>): Flowable<HttpResult<MutableList<ChatMessageViewEntity>>>

    /** Marks the messages [userId] sent me read (the chat with them is open). */
    @FormUrlEncoded
    @POST("chat/read")
    fun readMessages(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Opens the burn-after-reading picture [messageId] (result 1 the first time). */
    @GET("chat/boltMessage")
    fun getBoltMessage(@Query("messageId") messageId: String): Flowable<HttpResult<com.ralrofen.common.data.entity.IntEntity>>
}
