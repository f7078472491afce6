package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.SetNewBackgroundEntity
import com.ralrofen.common.data.entity.TeamChannelSwitchEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.message.entity.TenorEntity
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Part of [ApiService]: the chat's themes, stickers, GIF search and team channel. Paths here and the
 * stand-in server's table (stubs/server ChatThemeRoutes.kt) must stay the same.
 */
@JvmSuppressWildcards
interface ApiChatTheme {

    /** Makes the background [attachId] that of my chat with [userId] (both of us see it). */
    @FormUrlEncoded
    @POST("chat/setBackground")
    fun setChatBackground(
        @Field("attachId") attachId: String,
        @Field("backgroundId") backgroundId: String,
        @Field("userId") userId: String,
    ): Flowable<HttpResult<BooleanEntity>>

    /** My chat with [userId] goes back to the default background. */
    @FormUrlEncoded
    @POST("chat/cancelBackground")
    fun cancelChatBackground(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /** Adds my uploaded picture [attachId] to my backgrounds (opened from the chat with [userId]). */
    @FormUrlEncoded
    @POST("chat/newBackground")
    fun setNewChatBackground(@Field("attachId") attachId: String, @Field("userId") userId: String): Flowable<HttpResult<SetNewBackgroundEntity>>

    /** Removes my uploaded background. */
    @FormUrlEncoded
    @POST("chat/deleteBackground")
    fun deleteChatBackground(@Field("attachId") attachId: String, @Field("backgroundId") backgroundId: String): Flowable<HttpResult<BooleanEntity>>

    /** GIFs for [keyword] (a category or a search), the page starting at [pos]. */
    @GET("chat/tenorSearch")
    fun searchTenorGif(@Query("q") keyword: String, @Query("pos") pos: String = ""): Flowable<HttpResult<TenorEntity>>

    /** My answers to the "where did you hear of us" survey (a JSON list of PostAnswer). */
    @FormUrlEncoded
    @POST("survey/answer")
    fun submitSurveyAnswer(@Field("answers") answers: String): Flowable<HttpResult<BooleanEntity>>

    /** Subscribes (1) or unsubscribes (0) me to the team channel. */
    @FormUrlEncoded
    @POST("message/teamChannel")
    fun setTeamChannelSubscribeStatus(@Field("status") status: Int): Flowable<HttpResult<TeamChannelSwitchEntity>>
}
