package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BoostEntity
import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileScoreEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): what the Me tab asks for, the profile
 * score, push switches, drift bottles, boost and photo upload.
 * Paths here and the stand-in server's table (stubs/server, TabMeRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiTabMe {

    /** How complete the signed-in user's profile is. */
    @GET("user/profileScore")
    fun getProfileScore(): Flowable<HttpResult<ProfileScoreEntity>>

    /** The signed-in user's push-notification switches. */
    @GET("notification/status")
    fun getNotificationStatus(): Flowable<HttpResult<NotificationConfigEntity>>

    /** Drift bottles waiting for the signed-in user; the count is in msg. */
    @GET("bottle/beach")
    fun getBeachBottle(): Flowable<HttpResult<Any>>

    /** Starts a boost (uses one of the boosts left); answers the new boost state. */
    @POST("user/boost/start")
    fun startBoost(): Flowable<HttpResult<BoostEntity>>

    /** Uploads photos (parts "file", "photoType", "angle", "about"); answers the new photos. */
    @Multipart
    @POST("photo/upload")
    fun uploadPicture(@Part parts: List<MultipartBody.Part>): Flowable<HttpResult<List<PhotoEntity>>>
}
