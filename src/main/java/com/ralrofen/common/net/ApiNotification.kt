package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): activity notifications and push.
 * Paths here and the stand-in server's table (stubs/server, NotificationRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiNotification {

    /** Marks the notification "params[notification_id]" of [map] read. */
    @FormUrlEncoded
    @POST("notification/read")
    fun setNotificationStatus(@FieldMap map: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /** Removes the notification [notificationId] from my list. */
    @FormUrlEncoded
    @POST("notification/delete")
    fun deleteNotification(@Field("notificationId") notificationId: String): Flowable<HttpResult<BooleanEntity>>

    /** Answers an anonymous chat room member's request to see my profile: [type] 1 accept, 2 decline. */
    @FormUrlEncoded
    @POST("notification/anonymousRequest")
    fun chatRoomAnonymousRequest(
        @Field("notificationId") notificationId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>>
}
