package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.CountryEntity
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
