/*
 * Declares ApiService, the single Retrofit interface the app calls: it extends the per-area API
 * interfaces and adds sign-in, profile, app-state and video-call endpoints of its own. Its
 * companion builds one shared instance: an OkHttp client with fixed timeouts and TokenInterceptor,
 * a Gson converter that also reads org.json.JSONObject, and an RxJava2 adapter, so each method
 * returns a Flowable of the HttpResult envelope. @JvmSuppressWildcards keeps Java signatures such
 * as Map<String, Any> free of wildcards.
 */
package com.ralrofen.common.net

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.ralrofen.common.data.entity.AgoraTokenEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FestivalEventEntity
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.data.entity.PopupStatusEntity
import com.ralrofen.common.data.entity.TlsSignEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.PPSAInfoEvent
import com.ralrofen.common.net.helper.TokenInterceptor
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP API (base URL Host.API_URL). Every answer is an HttpResult envelope.
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiService : ApiMain, ApiWink, ApiPhoto, ApiCommonDialogs, ApiTabs, ApiTabMe, ApiCommonViews,
    ApiDiscover, ApiSpark, ApiContact, ApiAppCenter, ApiMoment, ApiSignReg, ApiSignPhone, ApiSignForgot, ApiSignLock, ApiBlog, ApiMessage, ApiChat, ApiChatTheme, ApiProfile, ApiSetting,
    ApiUserEdit, ApiUserPhoto, ApiUserMore, ApiPayment, ApiNotification, ApiCenterModules, ApiAppCenterMore {

    /**
     * Kotlin's default lazy is synchronized, so the first access from any thread builds the client
     * once and every later caller shares that instance.
     */
    companion object {
        val api: ApiService by lazy {
            // RxJava2CallAdapterFactory.create() runs each call synchronously on the subscribing
            // thread, so callers choose the thread with subscribeOn. A timeout (15 s to connect,
            // 30 s to read) arrives through the Flowable's onError.
            Retrofit.Builder()
                .baseUrl(Host.API_URL)
                .client(
                    OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(TokenInterceptor())
                        .build()
                )
                // An org.json.JSONObject answer is built from its JSON text, not filled field by field.
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                    .registerTypeAdapter(JSONObject::class.java, JsonDeserializer<JSONObject> { json, _, _ -> JSONObject(json.toString()) })
                    .create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
        }

        /**
         * The val's getter already compiles to getApi, so this function is renamed to api to avoid
         * a JVM signature clash.
         */
        @JvmName("api")
        fun getApi(): ApiService = api
    }

    /* ----------------------------- sign ----------------------------- */

    @FormUrlEncoded
    @POST("user/signIn")
    fun signIn(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("fcmToken") fcmToken: String,
        @Field("reCaptchaKey") reCaptchaKey: String? = null,
        @Field("verifyCode") verifyCode: String? = null,
        @Field("verifyKey") verifyKey: String? = null
    ): Flowable<HttpResult<Any>>

    /**
     * forceLogin is sent as 0 unless the caller passes another value.
     */
    @FormUrlEncoded
    @POST("user/loginWithGoogle")
    fun loginWithGoogle(
        @Field("uid") uid: String,
        @Field("idToken") idToken: String,
        @Field("forceLogin") forceLogin: Int = 0
    ): Flowable<HttpResult<UserEntity>>

    /**
     * Uses the same email and password pair that disableAccount's password checks; the answer is a
     * full UserEntity.
     */
    @FormUrlEncoded
    @POST("user/enableAccount")
    fun enableAccount(
        @Field("password") password: String,
        @Field("email") email: String
    ): Flowable<HttpResult<UserEntity>>

    /**
     * The answer reuses the phone-code entity type; its key and the emailed code later go to
     * changeEmail.
     */
    @FormUrlEncoded
    @POST("user/emailVerifyCode")
    fun getEmailVerifyCode(@Field("email") email: String): Flowable<HttpResult<GetPhoneVerifyCodeEntity>>

    @GET("user/checkFromDeveloped")
    fun checkFromDeveloped(): Flowable<HttpResult<BooleanEntity>>

    @POST("user/signOut")
    fun signOut(): Flowable<HttpResult<BooleanEntity>>

    @GET("user/identifyKey")
    fun getIdentifyKey(): Flowable<HttpResult<Any>>

    /* ----------------------------- profile ----------------------------- */

    /** countView = 0 reads the profile without counting a view. */
    @GET("user/profile")
    fun getProfileInfo(
        @Query("userId") userId: String,
        @Query("countView") countView: Int = 1
    ): Flowable<HttpResult<UserEntity>>

    /** Form keys are "user[field]". */
    @FormUrlEncoded
    @POST("user/updateProfile")
    fun updateProfile(@FieldMap params: Map<String, Any>): Flowable<HttpResult<UserEntity>>

    /** Sets one privacy setting (e.g. "hidden_all", "hidden_gender", "reset") to a value or an expiry date. */
    @FormUrlEncoded
    @POST("user/setProfilePrivacy")
    fun setProfilePrivacy(
        @Field("privacy") privacy: String,
        @Field("value") expiredDate: Long
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Kotlin picks the overload from the argument type: setProfilePrivacy(p, 0) lands here, while
     * setProfilePrivacy(p, 0L) goes to the expiry-date form. Both send "value" as the text "0".
     */
    @FormUrlEncoded
    @POST("user/setProfilePrivacy")
    fun setProfilePrivacy(
        @Field("privacy") privacy: String,
        @Field("value") setting: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Reverses blockUser from ApiPhoto.
     */
    @FormUrlEncoded
    @POST("user/unblock")
    fun unblockUser(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * pageSize sits between page and type, so Kotlin callers skip it by naming type, as in
     * getMatchedUsers(1, type = 2). The data list itself may be null.
     */
    @GET("match/list")
    fun getMatchedUsers(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20,
        @Query("type") type: Int
    ): Flowable<HttpResult<List<ListUserEntity>?>>

    /* ----------------------------- app state ----------------------------- */

    @GET("app/version")
    fun getAppVersion(): Flowable<HttpResult<Any>>

    /**
     * Gson parses the answer straight into the event class, which callers can then post on.
     */
    @GET("app/ppsa")
    fun getPPSAInfo(): Flowable<HttpResult<PPSAInfoEvent>>

    /**
     * The same type value identifies the popup here and in setShowPopUpStatus, which POSTs to this
     * path.
     */
    @GET("app/popupStatus")
    fun getShowPopupStatus(@Query("type") type: Int): Flowable<HttpResult<PopupStatusEntity>>

    @FormUrlEncoded
    @POST("app/popupStatus")
    fun setShowPopUpStatus(@Field("type") type: Int, @Field("status") status: Int): Flowable<HttpResult<PopupStatusEntity>>

    @GET("app/festivalEvent")
    fun getChristmasEvent(): Flowable<HttpResult<FestivalEventEntity>>

    /**
     * Pages by offset, not by the page numbers used by most other lists.
     */
    @GET("notification/list")
    fun getNotifications(@Query("offset") offset: Int): Flowable<HttpResult<List<Notification>>>

    /**
     * With Any, Gson gives maps for JSON objects and Double for every number, so callers read the
     * data through casts.
     */
    @GET("wink/countToday")
    fun getWinkCountToday(): Flowable<HttpResult<Any>>

    @GET("discover/filter")
    fun getDiscoverFilter(): Flowable<HttpResult<Any>>

    /**
     * Second discover-filter endpoint next to getDiscoverFilter; both return untyped data.
     */
    @GET("discover/newFilter")
    fun newGetDiscoverFilter(): Flowable<HttpResult<Any>>

    /**
     * isPaymentPage is sent as an Int flag along with the app's package name.
     */
    @GET("payment/plan")
    fun getPaymentPlanInfo(
        @Query("isPaymentPage") isPaymentPage: Int,
        @Query("packageName") packageName: String
    ): Flowable<HttpResult<PaymentPlanEntity>>

    @FormUrlEncoded
    @POST("payment/openPromo")
    fun openPromoBySelf(@Field("promoId") promoId: Int): Flowable<HttpResult<Any>>

    /* ----------------------------- video call ----------------------------- */

    @GET("video/trtcSign")
    fun getTRTCTlsSign(): Flowable<HttpResult<TlsSignEntity>>

    /**
     * Credentials for the second video-call service; getTRTCTlsSign covers the other one.
     */
    @GET("video/agoraToken")
    fun getAgoraToken(): Flowable<HttpResult<AgoraTokenEntity>>
}
