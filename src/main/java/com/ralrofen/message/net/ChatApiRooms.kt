package com.ralrofen.message.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.BooleanIntEntity
import com.ralrofen.common.data.entity.ChatRoomTopicCountEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatRoomAnonymousNameEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ChatApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 *
 * Chat rooms: every history call answers one page of a room's messages, newest first, older than
 * the message id `mid` (all the newest when `mid` is empty).
 */
@JvmSuppressWildcards
interface ChatApiRooms {

    /** How many topic rooms there are (shown next to the topic rooms tab title). */
    @GET("chatRoom/topicCount")
    fun getChatRoomTopicsCount(): Flowable<HttpResult<ChatRoomTopicCountEntity>>

    /** The common chat room. */
    @GET("chatRoom/common/history")
    fun historyChatRoomMessages(
        @Query("mid") startId: String,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    @GET("chatRoom/male_group/history")
    fun getMaleChatRoomHistoryMessages(
        @Query("mid") latestMid: String,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    @GET("chatRoom/female_group/history")
    fun getFemaleChatRoomHistoryMessages(
        @Query("mid") since: String,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    @GET("chatRoom/anonymous/history")
    fun getAnonymousChatRoomHistoryMessages(
        @Query("mid") historyId: String,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    /** A topic room, by its room (group) id. */
    @GET("chatRoom/topic/history")
    fun getTopicChatRoomHistoryMessages(
        @Query("groupId") groupId: String,
        @Query("mid") latestMid: String,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    /** The name and picture the caller goes by in the anonymous room. */
    @GET("chatRoom/anonymous/name")
    fun getAnonymousChatName(): Flowable<HttpResult<ChatRoomAnonymousNameEntity>>

    /** Asks the user behind an anonymous name to let the caller see the profile (result 1: sent). */
    @FormUrlEncoded
    @POST("chatRoom/anonymous/requestProfile")
    fun requestAccessProfile(
        @Field("userId") profId: String,
        @Field("anonymousName") anonymousName: String
    ): Flowable<HttpResult<BooleanIntEntity>>

    /** Reports chat-room messages (their ids, comma-separated) of the room [groupId] for [reasons]. */
    @FormUrlEncoded
    @POST("chatRoom/report")
    fun reportChatRoomMessages(
        @Field("groupId") groupId: String,
        @Field("messageIds") messageIds: String,
        @Field("reasons") reasons: String,
        @Field("content") content: String
    ): Flowable<HttpResult<BooleanIntEntity>>

    /** Whether [accountId] may message [inviterId] now (a topic room invitation is a message). */
    @GET("chat/canChat")
    fun canChat(
        @Query("userId") accountId: Int,
        @Query("receiverId") inviterId: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** My conversations whose partner's name contains [searchWording], to invite to a topic room. */
    @GET("chat/users/search")
    fun chatUsersRoomSearch(
        @Query("page") page: Int,
        @Query("username") searchWording: String?,
        @Query("groupRoomId") groupRoomId: String = "",
    ): Flowable<HttpResult<List<ChatUsersListEntity>>>
}
