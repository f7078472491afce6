package com.ralrofen.common.net

import com.ralrofen.common.data.entity.AddAdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceListEntity
import com.ralrofen.common.data.entity.AiAnswerEntity
import com.ralrofen.common.data.entity.AutoMessageEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FaqEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.ListUserPageEntity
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

    /** A page of dating tips in [categoryId] ([topPopular] 1: the most popular tips of all categories). */
    @GET("advice/list")
    fun getAdvice(
        @Query("pageNum") pageNum: Int,
        @Query("pageSize") pageSize: Int = 10,
        @Query("categoryId") categoryId: String = "most_popular_advices",
        @Query("topPopular") topPopular: Int = 1
    ): Flowable<HttpResult<AdviceListEntity>>

    /** The dating-tip categories with the number of tips in each sub-category. */
    @GET("advice/category")
    fun getAdviceCategory(): Flowable<HttpResult<AddAdviceCategoryEntity>>

    /** Posts a dating tip under the sub-category titled [type]. */
    @FormUrlEncoded
    @POST("advice/add")
    fun addDatingAdvice(@Field("title") title: String, @Field("content") content: String, @Field("type") type: String): Flowable<HttpResult<Any>>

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

    /** Moves the signed-in account to [email], checked by its [password] and the code ([verifyCode], [key]) sent to [email]. */
    @FormUrlEncoded
    @POST("user/changeEmail")
    fun changeEmail(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("verifyCode") verifyCode: String,
        @Field("key") key: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** Changes the signed-in account's password from [oldPassword] to [newPassword]. */
    @FormUrlEncoded
    @POST("user/changePassword")
    fun changePassword(
        @Field("oldPassword") oldPassword: String,
        @Field("newPassword") newPassword: String
    ): Flowable<HttpResult<BooleanEntity>>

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

    /** Forgets my passes ([all] 1: every pass; else those of the last [days] days) so those members show again. */
    @FormUrlEncoded
    @POST("user/resetPasses")
    fun apiResetPasses(@Field("all") all: Int, @Field("days") days: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * Reports [userId] for the reasons [reasonIds] (comma-separated), with an optional [content],
     * screenshots ([attachIds]) and the reported moment, blog, photo or chat messages; [block] 1 also blocks.
     */
    @FormUrlEncoded
    @POST("user/report")
    fun reportUser(
        @Field("userId") userId: String,
        @Field("reasonIds") reasonIds: String,
        @Field("content") content: String?,
        @Field("attachIds") attachIds: String?,
        @Field("block") block: Int,
        @Field("type") type: String?,
        @Field("timelineId") timelineId: String?,
        @Field("reportAttachId") reportAttachId: String,
        @Field("blogId") blogId: String?,
        @Field("messageIds") messageIds: String,
        @Field("companionId") companionId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** The help center's answer that best fits [question] (the feedback screen offers it before sending). */
    @FormUrlEncoded
    @POST("app/faqAnswer")
    fun getAiAnswer(@Field("question") question: String): Flowable<HttpResult<AiAnswerEntity>>

    /** The help center's questions and answers. */
    @GET("app/faq")
    fun getFaq(): Flowable<HttpResult<List<FaqEntity>>>

    /** Members I blocked, page [page] (from 1). */
    @GET("user/blockedList")
    fun getBlockedUsers(@Query("page") page: Int): Flowable<HttpResult<List<ListUserEntity>>>

    /** Members I hid from my search, page [page] (from 1). */
    @GET("user/hiddenFromSearchList")
    fun getHiddenFromSearchUsers(@Query("page") page: Int): Flowable<HttpResult<List<ListUserEntity>>>

    /** Members whose conversations I hid from my messages, page [page] (from 1). */
    @GET("chat/hiddenUsers")
    fun getMessageHiddenUsers(@Query("page") page: Int): Flowable<HttpResult<ListUserPageEntity>>

    /** Hides ([type] 1) or shows again (2) my conversation with [userId] in my messages. */
    @FormUrlEncoded
    @POST("chat/hideConversation")
    fun removeConversation(@Field("userId") userId: String, @Field("type") type: Int): Flowable<HttpResult<BooleanEntity>>

    /** Turns the push notification [type] (e.g. "message", "match", "wink") on (1) or off (0). */
    @FormUrlEncoded
    @POST("notification/set")
    fun setNewNotification(
        @Field("type") type: String,
        @Field("value") value: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** The user's auto-reply messages, the newest first. */
    @GET("autoMessage/list")
    fun getAutoMessageList(): Flowable<HttpResult<MutableList<AutoMessageEntity>>>

    /** Adds an auto-reply message (1 to 200 characters); the answer is the saved message. */
    @FormUrlEncoded
    @POST("autoMessage/add")
    fun addAutoMessage(@Field("content") content: String): Flowable<HttpResult<AutoMessageEntity>>

    /** Changes the text of one of the user's auto-reply messages. */
    @FormUrlEncoded
    @POST("autoMessage/edit")
    fun editAutoMessage(@Field("id") id: String, @Field("content") content: String): Flowable<HttpResult<Any>>

    /** Deletes one of the user's auto-reply messages. */
    @FormUrlEncoded
    @POST("autoMessage/delete")
    fun deleteAutoMessage(@Field("id") id: String): Flowable<HttpResult<Any>>
}
