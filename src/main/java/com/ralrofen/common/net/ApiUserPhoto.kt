package com.ralrofen.common.net

import com.ralrofen.common.data.entity.AlbumEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.data.entity.SetAvatarEntity
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import okhttp3.MultipartBody
import org.json.JSONObject
import retrofit2.http.Field
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): my photos, albums and verifications.
 * Paths here and the stand-in server's table (stubs/server, UserPhotoRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiUserPhoto {

    /** Makes one of my public photos the avatar; setPending when it waits for review. */
    @FormUrlEncoded
    @POST("photo/setAvatar")
    fun setAvatar(@Field("attachId") attachId: String): Flowable<HttpResult<SetAvatarEntity>>

    @FormUrlEncoded
    @POST("photo/delete")
    fun deletePhoto(@Field("attachId") attachId: String): Flowable<HttpResult<BooleanEntity>>

    /** Moves a photo to another album: 1 public, 2 private, 5 luxury, 12 pet. */
    @FormUrlEncoded
    @POST("photo/changeType")
    fun changePhotoType(@Field("attachId") attachId: String, @Field("type") type: Int): Flowable<HttpResult<BooleanEntity>>

    /** Fields "attachId" and "about" (the caption). */
    @FormUrlEncoded
    @POST("photo/updateInfo")
    fun updatePhotoInfo(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /** Creates an album (no albumId: "ret" = the new id) or renames one ("ret" = true). */
    @FormUrlEncoded
    @POST("photo/customAlbum")
    fun createCustomAlbum(@Field("albumId") albumId: Int?, @Field("name") name: String): Flowable<HttpResult<JSONObject>>

    @FormUrlEncoded
    @POST("photo/customAlbum/delete")
    fun deleteCustomAlbum(@Field("albumId") albumId: Int): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("photo/customAlbum/add")
    fun addToCustomAlbum(@Field("albumId") albumId: Int, @Field("attachId") attachId: String): Flowable<HttpResult<BooleanEntity>>

    /** Saves the order of album [type] (1 public, 2 private, 5 luxury, 12 pet); answers the album. */
    @FormUrlEncoded
    @POST("photo/order")
    fun changePhotoOrder(@Field("type") type: Int, @Field("attachIds[]") attachIds: List<String>): Flowable<HttpResult<AlbumEntity>>

    /** Sets the caption of a photo (same as [updatePhotoInfo] with "about"). */
    @FormUrlEncoded
    @POST("photo/updateInfo")
    fun updatePhotoAbout(@Field("attachId") attachId: String, @Field("about") about: String): Flowable<HttpResult<BooleanEntity>>

    /* --------------------- comments on a profile (page size 30) --------------------- */

    @GET("user/profileComments")
    fun getProfileComments(@Query("userId") userId: Int, @Query("page") page: Int): Flowable<HttpResult<List<ProfileCommentEntity>>>

    @FormUrlEncoded
    @POST("user/profileComment")
    fun addProfileComment(@Field("userId") userId: Int, @Field("text") text: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("user/profileComment/delete")
    fun deleteProfileComment(@Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /** action "hide" or "show": the profile's owner hides a comment from others. */
    @FormUrlEncoded
    @POST("user/profileComment/hide")
    fun hideOrShowProfileComment(@Field("commentId") commentId: String, @Field("action") action: String): Flowable<HttpResult<BooleanEntity>>

    /* --------------------- comments on a profile photo --------------------- */

    @GET("photo/comments")
    fun getProfilePhotoComments(@Query("userId") userId: Int, @Query("attachId") attachId: String, @Query("page") page: Int): Flowable<HttpResult<List<ProfilePhotoCommentEntity>>>

    /** Answers the new comment. */
    @FormUrlEncoded
    @POST("photo/comment")
    fun addProfilePhotoComment(@Field("userId") userId: Int, @Field("attachId") attachId: String, @Field("text") text: String): Flowable<HttpResult<ProfilePhotoCommentEntity>>

    @FormUrlEncoded
    @POST("photo/comment/delete")
    fun deleteProfilePhotoComment(@Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /** status 2 hides the comment from others, 1 shows it again. */
    @FormUrlEncoded
    @POST("photo/comment/hide")
    fun hideProfilePhotoComment(@Field("commentId") commentId: String, @Field("status") status: Int): Flowable<HttpResult<BooleanEntity>>

    /* --------------------- verifications --------------------- */

    /** The quality-single parts I sent, by part (1 licence, 2 work, 3 degree, 4 credit score). */
    @GET("verify/advanced")
    fun getAdvancedVerify(): Flowable<HttpResult<Map<Int, VerificationsEntity>>>

    /** Verifies my email address with the code sent to it (key from getEmailVerifyCode). */
    @FormUrlEncoded
    @POST("user/verifyEmail")
    fun verifyEmail(@Field("key") key: String, @Field("code") code: String): Flowable<HttpResult<BooleanEntity>>

    /* --------------------- photo filters (answer: the filtered picture, Base64) --------------------- */

    /** Parts: originFileBase64 or originPhotoUrl, modelType, gender (model 5). */
    @POST("photo/aiCartoon")
    fun aiCartoon(@Body body: MultipartBody): Flowable<HttpResult<String>>

    /** The same parts; answers an animated (gif) picture. */
    @POST("photo/eyeFlashing")
    fun eyeFlashing(@Body body: MultipartBody): Flowable<HttpResult<String>>

    /** Sends one quality-single part for review: data[verifyType], data[verifyDescr], data[proofAttachIds], ... */
    @FormUrlEncoded
    @POST("verify/advanced")
    fun applyAdvancedVerify(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /** Sends the ID photo (an uploaded attachment) for review; [key] identifies a signed-out user. */
    @FormUrlEncoded
    @POST("verify/id")
    fun verifyPhotoById(@Field("attachId") attachId: String, @Field("key") key: String?): Flowable<HttpResult<BooleanEntity>>

    /** The gesture to copy in the verification video (pictures, horizontal and vertical). */
    @GET("verify/gesture")
    fun getGestureCode(): Flowable<HttpResult<com.ralrofen.common.data.entity.VerifyGestureEntity>>

    /** Sends the gesture video (videoId, videoCoverId: uploaded attachments; key for a signed-out user) for review. */
    @FormUrlEncoded
    @POST("verify/video")
    fun verifyPhotoByVideo(@FieldMap params: Map<String, Any>): Flowable<HttpResult<BooleanEntity>>

    /** Checks that an uploaded ID photo can be used. */
    @FormUrlEncoded
    @POST("verify/checkId")
    fun checkVaLidId(@Field("attachId") attachId: String): Flowable<HttpResult<BooleanEntity>>

    /** Sends the income proofs and the ID for review; [type] "2" for the multimillionaire one. */
    @FormUrlEncoded
    @POST("verify/income")
    fun verifyIncome(@Field("incomeAttachIds") incomeAttachIds: String, @Field("idCardAttachId") idCardAttachId: String,
                     @Field("firstName") firstName: String, @Field("lastName") lastName: String,
                     @Field("type") type: String?): Flowable<HttpResult<BooleanEntity>>

    /** The names sent with my income verification (type 1) or multimillionaire one (type 2). */
    @GET("verify/info")
    fun getVerifyInfo(@Query("type") type: Int): Flowable<HttpResult<com.ralrofen.common.data.entity.VerifyInfoEntity>>

    /** Changes the real name on my certificate. */
    @FormUrlEncoded
    @POST("verify/realName")
    fun updateRealName(@Field("verifyId") verifyId: String, @Field("firstName") firstName: String,
                       @Field("lastName") lastName: String): Flowable<HttpResult<BooleanEntity>>

    /** Draws my income certificate with [name] (and my avatar when [avatar] is 1). */
    @FormUrlEncoded
    @POST("verify/certificate")
    fun setIncomeCertificate(@Field("name") name: String, @Field("type") type: Int,
                             @Field("avatar") avatar: Int): Flowable<HttpResult<com.ralrofen.common.data.entity.CertificateEntity>>

    /** Draws my quality-single certificate: data[displayType] (1 username, 2 real name), data[name]. */
    @FormUrlEncoded
    @POST("verify/advancedCertificate")
    fun updateAdvancedVerify(@FieldMap params: Map<String, String>): Flowable<HttpResult<com.ralrofen.common.data.entity.CertificateEntity>>
}
