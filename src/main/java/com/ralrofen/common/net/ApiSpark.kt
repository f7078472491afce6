package com.ralrofen.common.net

import com.ralrofen.common.data.entity.LikeResultEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiSpark {

    /** Like a user; a like both ways makes a match (matched = 1). from = where the like was made. */
    @FormUrlEncoded
    @POST("like/like")
    fun likeUser(
        @Field("userId") userId: String,
        @Field("from") from: String = ""
    ): Flowable<HttpResult<LikeResultEntity>>

    /** Pass on a user (swipe left): the user is not offered again. */
    @FormUrlEncoded
    @POST("like/pass")
    fun unLikeUser(
        @Field("userId") userId: String,
        @Field("from") from: String = ""
    ): Flowable<HttpResult<LikeResultEntity>>

    /** Take back my like or pass of a user (my likes list, spark rewind). */
    @FormUrlEncoded
    @POST("like/cancel")
    fun cancelLikeUser(
        @Field("userId") userId: String,
        @Field("from") from: String = ""
    ): Flowable<HttpResult<LikeResultEntity>>
}
