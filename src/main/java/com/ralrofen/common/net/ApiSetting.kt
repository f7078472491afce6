package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): settings.
 * Paths here and the stand-in server's table (stubs/server, SETTING_ROUTES) must stay the same.
 */
@JvmSuppressWildcards
interface ApiSetting {

    /** Disables the signed-in account (checked against its [password]); it can't sign in until enabled again. */
    @FormUrlEncoded
    @POST("user/disableAccount")
    fun disableAccount(
        @Field("password") password: String,
        @Field("reason") reason: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Deletes the signed-in account (checked against its [password]); [permanently] 1 drops it at once. */
    @FormUrlEncoded
    @POST("user/deleteAccount")
    fun deleteAccount(
        @Field("password") password: String,
        @Field("reason") reason: String,
        @Field("permanently") permanently: Int = 0
    ): Flowable<HttpResult<BooleanEntity>>

    /** My private notes about other members, newest first, page [page] (from 1). */
    @GET("user/privateNoteList")
    fun getPrivateNoteList(@Query("page") page: Int): Flowable<HttpResult<List<PrivateNoteEntity>>>

    /** Removes my private note about [userId]. */
    @FormUrlEncoded
    @POST("user/deletePrivateNote")
    fun deletePrivateNote(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Checks the signed-in account's password (before disabling or deleting it). */
    @FormUrlEncoded
    @POST("user/confirmPassword")
    fun confirmPassword(@Field("password") password: String): Flowable<HttpResult<BooleanEntity>>

    /** Links the Google account [googleUid] ([googleEmail]) to the signed-in account. */
    @FormUrlEncoded
    @POST("user/bindGoogle")
    fun bindGoogle(
        @Field("googleUid") googleUid: String,
        @Field("googleEmail") googleEmail: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Unlinks the signed-in account's Google account. */
    @POST("user/unbindGoogle")
    fun unbindGoogle(): Flowable<HttpResult<BooleanEntity>>

    /** Turns the push notification [type] (e.g. "message", "match", "wink") on (1) or off (0). */
    @FormUrlEncoded
    @POST("notification/set")
    fun setNewNotification(
        @Field("type") type: String,
        @Field("value") value: Int
    ): Flowable<HttpResult<BooleanEntity>>
}
