package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.CountryEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.ProfileOptionEntity
import com.ralrofen.common.data.entity.VitaeWorkEntity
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
interface ApiCommonViews {

    /** The public topic rooms, newest first; type 2 asks for the featured ("heavy") rooms. */
    @GET("topicRoom/list")
    fun getChatRoomTopicsList(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20,
        @Query("type") type: Int = 1
    ): Flowable<HttpResult<List<ChatRoomTopicListEntity>>>

    /** The topic rooms the caller created. */
    @GET("topicRoom/mine")
    fun getSelfChatRoomTopicsList(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ChatRoomTopicListEntity>>>

    @FormUrlEncoded
    @POST("topicRoom/create")
    fun createChatRoomTopicsList(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("coverId") coverId: String
    ): Flowable<HttpResult<ChatRoomTopicCreateEntity>>

    @FormUrlEncoded
    @POST("topicRoom/update")
    fun updateChatRoomTopics(
        @Field("roomId") roomId: String,
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("coverId") coverId: String?
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("topicRoom/dismiss")
    fun dismissTopicRoom(@Field("roomId") roomId: String): Flowable<HttpResult<BooleanEntity>>

    /** The topic rooms the caller joined (not the ones they own). */
    @GET("topicRoom/joined")
    fun getJoinedChatRoomTopicsList(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ChatRoomTopicListEntity>>>

    /** Leaves a topic room the caller joined. */
    @FormUrlEncoded
    @POST("topicRoom/quit")
    fun quitTopicRoom(@Field("roomId") roomId: String): Flowable<HttpResult<BooleanEntity>>

    /** The members of a topic room, owner first. */
    @GET("topicRoom/members")
    fun getTopicChatRoomOnlineMembers(
        @Query("page") pageNo: Int,
        @Query("roomId") groupId: String,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /** Invites [userId] to the caller's event (fun event / companion) [companionId]. */
    @FormUrlEncoded
    @POST("companion/invite")
    fun companionInvite(
        @Field("companionId") companionId: String,
        @Field("userId") userId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Who is in a chat room (common, anonymous, ladies, men) now. */
    @GET("chatRoom/onlineMembers")
    fun getChatRoomOnlineMembersNoNeedProfileIds(
        @Query("page") pageNo: Int,
        @Query("groupId") GroupId: String,
        @Query("pageSize") pageSize: Int = 20
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /** The option lists (topic room covers ...). */
    @GET("user/profileOption")
    fun getProfileOption(): Flowable<HttpResult<ProfileOptionEntity>>

    @GET("location/countryList")
    fun getCountryList(): Flowable<HttpResult<List<CountryEntity>>>

    @GET("location/cityList")
    fun getCityList(@Query("stateId") stateId: String): Flowable<HttpResult<List<CityEntity>>>

    /** A user's career stories (the caller's own when userId is empty). */
    @GET("vitae/list")
    fun getVitaeInfo(@Query("userId") userId: String?): Flowable<HttpResult<List<VitaeWorkEntity>>>
}
