package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiProfile {

    /** The custom hobby tags of [userId]. */
    @GET("user/customizedHobby")
    fun getCustomizedHobby(@Query("userId") userId: Int): Flowable<HttpResult<List<CustomizedHobbyEntity>>>

    /** The fun questions [userId] answered, with my answer to each where I answered it too. */
    @GET("question/answeredList")
    fun getAnsweredList(@Query("userId") userId: String): Flowable<HttpResult<List<ProfileQuestionEntity>>>

    /** The life wish of [userId]; without one, the signed-in user's own. */
    @GET("user/wish")
    fun getMyWishInfo(@Query("userId") userId: String? = null): Flowable<HttpResult<LifeWishEntity>>

    /** Keeps [userId] out of my search results. */
    @FormUrlEncoded
    @POST("user/hideFromSearch")
    fun hideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("user/unHideFromSearch")
    fun unHideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** The same as [hideProfileFromSearch] through the search service (bool search_use_new_api). */
    @FormUrlEncoded
    @POST("search/hideUser")
    fun newHideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("search/unHideUser")
    fun newUnHideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Likes ("firstDate[status]" = 1) or unlikes (0) the perfect-date idea "firstDate[id]". */
    @FormUrlEncoded
    @POST("user/firstDate/like")
    fun perfectDateLike(@FieldMap param: Map<String, String?>): Flowable<HttpResult<BooleanEntity>>

    /** My private note about [userId] (an empty note clears it). */
    @FormUrlEncoded
    @POST("user/privateNote")
    fun savePrivateNote(
        @Field("note") note: String,
        @Field("userId") userId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** A wink to [userId] that invites them to the chat room [roomId]. */
    @FormUrlEncoded
    @POST("wink/inviteChatRoom")
    fun sendWinkForInviteChatRoom(
        @Field("userId") userId: String,
        @Field("senderId") senderId: String,
        @Field("message") message: String,
        @Field("roomId") roomId: String,
        @Field("roomName") roomName: String
    ): Flowable<HttpResult<BooleanEntity>>
}
