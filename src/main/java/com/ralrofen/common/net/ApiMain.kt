package com.ralrofen.common.net

import com.ralrofen.common.data.entity.AppMemberEntity
import com.ralrofen.common.data.entity.AppStatusEntity
import com.ralrofen.common.data.entity.AwsStorageEntity
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.data.entity.BlockUidEntity
import com.ralrofen.common.data.entity.BoostEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.BottleCountEntity
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProductFeedbackEntity
import com.ralrofen.common.data.entity.ReportItemEntity
import com.ralrofen.common.data.entity.SpecialOfferEntity
import com.ralrofen.common.data.entity.TeamChannelSwitchEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiMain {

    @GET("badge/new")
    fun getNewBadges(): Flowable<HttpResult<BadgeEntity>>

    /** Clears the "new" marks of one badge type, for the given users (comma-separated) or all. */
    @FormUrlEncoded
    @POST("badge/delete")
    fun deleteNewBadges(
        @Field("userIds") userIds: String? = null,
        @Field("type") type: String
    ): Flowable<HttpResult<BooleanEntity>>

    @GET("user/blockUids")
    fun getBlockListOnlyUid(): Flowable<HttpResult<BlockUidEntity>>

    @GET("app/status")
    fun getAppStatus(): Flowable<HttpResult<AppStatusEntity>>

    @GET("user/boost")
    fun getBoostInfo(): Flowable<HttpResult<BoostEntity>>

    /** The blog's tags (id, descr, ...), cached by TypeConfig.updateBlogTags. */
    @GET("blog/tags")
    fun getBlogTagList(): Flowable<HttpResult<List<Map<String, Any?>>>>

    @GET("moment/companionTypes")
    fun getCompanionTypes(): Flowable<HttpResult<List<CompanionTypeEntity>>>

    @GET("payment/specialOffer")
    fun getSpecialOffer(): Flowable<HttpResult<SpecialOfferEntity>>

    /** Reasons offered for a report or a block: type "user", "photo" or "block". */
    @GET("app/reasons")
    fun getReasonItems(@Query("type") type: String): Flowable<HttpResult<List<ReportItemEntity>>>

    @GET("message/replaceWords")
    fun getReplaceWords(): Flowable<HttpResult<Map<String, String>>>

    /** A presigned address to upload a video (or other file) to, with its attachment id. */
    @FormUrlEncoded
    @POST("upload/awsSign")
    fun getAwsSign(
        @Field("duration") duration: Int,
        @Field("fileType") fileType: String,
        @Field("fileName") fileName: String,
        @Field("fileExt") fileExt: String,
        @Field("width") width: Int,
        @Field("height") height: Int,
        @Field("fileSize") fileSize: Long,
        @Field("fileHash") fileHash: String
    ): Flowable<HttpResult<AwsStorageEntity>>

    /** Uploads files (form parts "file"); answers one entry (attachId, url) a file. */
    @Multipart
    @POST("upload/file")
    fun uploadFile(@Part parts: List<MultipartBody.Part>): Flowable<HttpResult<List<PhotoEntity>>>

    @GET("user/helpCenter")
    fun getUserHelpCenter(@Query("userId") userId: String): Flowable<HttpResult<HelpCenterEntity>>

    @GET("app/memberCount")
    fun getAppMemberInfo(): Flowable<HttpResult<AppMemberEntity>>

    @GET("bottle/count")
    fun getBottleCount(): Flowable<HttpResult<BottleCountEntity>>

    @GET("message/teamChannel")
    fun getTeamChannelInfo(): Flowable<HttpResult<TeamChannelSwitchEntity>>

    @GET("app/successStories")
    fun getSuccessStories(): Flowable<HttpResult<List<Map<String, Any?>>>>

    @GET("message/iceBreakers")
    fun getIceBreakingWording(): Flowable<HttpResult<List<String>>>

    @GET("app/openAd")
    fun getOpenAppAdvertisement(): Flowable<HttpResult<Map<String, Any?>>>

    /** Product-improvement feedback (the "/common/optimizeProduct" screen). */
    @FormUrlEncoded
    @POST("app/productFeedback")
    fun sendProductFeedback(@Field("content") content: String): Flowable<HttpResult<ProductFeedbackEntity>>
}
