package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ListUserEntity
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
interface ApiContact {

    /** Users who liked me and whom I have not matched, pinned ones first, then by [sort] ("time", "distance", "online"). */
    @GET("contact/likedMe")
    fun getLikeMeUsers(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20,
        @Query("sort") sort: String = "time"
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /** Users I liked; type 1 = only those not matched yet. */
    @GET("contact/myLikes")
    fun getLikedUsers(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20,
        @Query("type") type: Int = 1
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /** Users who viewed my profile, by [sort] ("time", "count", "distance"). */
    @GET("contact/viewedMe")
    fun getVisitedMeUsers(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20,
        @Query("sort") sort: String = "time"
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /** Removes [userId] from my likes-me list (the like stays). */
    @FormUrlEncoded
    @POST("contact/likedMe/delete")
    fun deleteLikedMeUser(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Removes [userId]'s views of my profile from my viewed-me list. */
    @FormUrlEncoded
    @POST("contact/viewedMe/delete")
    fun deleteVisitedMeUser(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("contact/likedMe/pin")
    fun likeMeUserPinToTop(@Field("userId") userId: Int): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("contact/likedMe/unpin")
    fun likeMeUserUnPinToTop(@Field("userId") userId: Int): Flowable<HttpResult<BooleanEntity>>

    /** Spends one coin to unlock [userId] in a list; type 2 = likes me, 3 = viewed me. */
    @FormUrlEncoded
    @POST("contact/useCoin")
    fun userCoins(
        @Field("userId") userId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** Renews the expired match with [userId] (premium members). */
    @FormUrlEncoded
    @POST("match/rematch")
    fun rematch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Ends the match with [userId]. */
    @FormUrlEncoded
    @POST("match/unmatch")
    fun unMatchedUsers(@Field("userId") userId: Int): Flowable<HttpResult<BooleanEntity>>
}
