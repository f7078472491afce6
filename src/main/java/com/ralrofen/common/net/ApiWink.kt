package com.ralrofen.common.net

import com.ralrofen.common.data.config.WinkEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.data.entity.ServiceConfigEntity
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
interface ApiWink {

    /** Sends wink [winkType] (a wink item or custom wink id) from [senderId] to [userId]. */
    @FormUrlEncoded
    @POST("wink/send")
    fun sendWink(
        @Field("userId") userId: String,
        @Field("senderId") senderId: String,
        @Field("message") message: String?,
        @Field("winkType") winkType: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Sends a message of [type] (e.g. "59" = premium wink, x_info = its JSON) to [userId]. */
    @FormUrlEncoded
    @POST("message/send")
    fun httpSendMessage(
        @Field("message") message: String,
        @Field("userId") userId: String,
        @Field("type") type: String,
        @Field("x_info") xInfo: String
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("wink/greetingCard")
    fun sendGreetingCard(
        @Field("userId") userId: String,
        @Field("attachId") attachId: String,
        @Field("cardId") cardId: String,
        @Field("message") message: String,
        @Field("engine") engine: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Whether [userId] may message [receiverId] now. */
    @GET("chat/canChat")
    fun canChat(
        @Query("userId") userId: Int,
        @Query("receiverId") receiverId: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** Today's counts and limits (winks, likes, sparks) and the time until they reset. */
    @GET("app/serviceConfig")
    fun getServiceConfig(): Flowable<HttpResult<ServiceConfigEntity>>

    /** The wink messages offered in the wink dialog. */
    @GET("wink/items")
    fun getWinkItems(): Flowable<HttpResult<MutableList<WinkEntity>>>

    /** The topic chat rooms the user owns or joined. */
    @GET("chatroom/myTopicRooms")
    fun getMyTopicChatRooms(): Flowable<HttpResult<MutableList<ChatRoomTopicListEntity>>>

    /** The user's own wink texts. */
    @GET("wink/customList")
    fun getCustomWinkList(): Flowable<HttpResult<MutableList<CustomWinkEntity>>>

    /** Adds a wink text of the user's own; the answer carries its id. */
    @FormUrlEncoded
    @POST("wink/customAdd")
    fun addCustomWink(@Field("content") content: String): Flowable<HttpResult<CustomWinkEntity>>

    /** Changes the text of one of the user's own winks. */
    @FormUrlEncoded
    @POST("wink/customEdit")
    fun editCustomWink(@Field("id") id: String, @Field("content") content: String): Flowable<HttpResult<Any>>

    /** Deletes one of the user's own winks. */
    @FormUrlEncoded
    @POST("wink/customDelete")
    fun deleteCustomWink(@Field("id") id: String): Flowable<HttpResult<Any>>
}
