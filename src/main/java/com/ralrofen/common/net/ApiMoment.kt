package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionCommentReplyListEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiMoment {

    /* ----------------------------- moments ----------------------------- */

    /**
     * The moments feed. Keys: page, offset (page size), type ("[5,18,...]" timeline types), and the
     * optional filter keys (profId = one user's posts, or a sort key from the filter menu).
     */
    @GET("timeline/list")
    fun getTimeLines(@QueryMap params: Map<String, String>): Flowable<HttpResult<List<TimeLineEntity>>>

    /** One user's moments. */
    @GET("timeline/list")
    fun getTimeLines(
        @Query("profId") profileId: Int,
        @Query("page") page: Int,
        @Query("offset") pageSize: Int = 30
    ): Flowable<HttpResult<List<TimeLineEntity>>>

    /** Moments carrying one hashtag; [type] lists the timeline types, e.g. "5, 18,33". */
    @GET("timeline/hashtag")
    fun getTimeLinesByPostHashTag(
        @Query("page") page: Int,
        @Query("type") type: String,
        @Query("hashTagId") hashTagId: Long,
        @Query("offset") pageSize: Int = 30
    ): Flowable<HttpResult<List<TimeLineEntity>>>

    /** Luxury posts (timeline type 30) of everyone ([profileId] 0) or of one user. */
    @GET("timeline/luxury")
    fun getTimeLinesOnlyLuxury(
        @Query("profId") profileId: Int,
        @Query("page") page: Int,
        @Query("offset") pageSize: Int = 30
    ): Flowable<HttpResult<List<TimeLineEntity>>>

    @FormUrlEncoded
    @POST("timeline/delete")
    fun deleteTimeline(@Field("timelineId") timelineId: String): Flowable<HttpResult<BooleanEntity>>

    /** [type] 1 like, 0 unlike. */
    @FormUrlEncoded
    @POST("timeline/like")
    fun likeTimeline(
        @Field("timelineId") timelineId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** Votes for one option of a poll moment; answers the moment with the new results. */
    @FormUrlEncoded
    @POST("timeline/vote")
    fun voteTimeline(
        @Field("optionId") optionId: String,
        @Field("timelineId") timelineId: String
    ): Flowable<HttpResult<TimeLineEntity>>

    /**
     * Posts a moment: text, uploaded photo ids and hashtag ids (comma separated), or a poll
     * (options as a JSON array of texts, [pollLength] seconds).
     */
    @FormUrlEncoded
    @POST("timeline/post")
    fun postTimeline(
        @Field("content") content: String,
        @Field("attachIds") attachIds: String = "",
        @Field("hashtagIds") hashtagIds: String = "",
        @Field("pollOptions") pollOptions: String = "",
        @Field("pollLength") pollLength: Long = 0L
    ): Flowable<HttpResult<TimeLineEntity>>

    @GET("timeline/detail")
    fun getTimelineById(@Query("timelineId") timelineId: String): Flowable<HttpResult<TimeLineEntity>>

    /** A page of a moment's comments, newest first; [withReplies] adds each comment's replies. */
    @GET("timeline/comments")
    fun getTimelineComment(
        @Query("timelineId") timelineId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("withReplies") withReplies: Boolean
    ): Flowable<HttpResult<List<TimeLineCommentEntity>>>

    /** Comments on a moment, or replies to comment [commentId]; answers {"commentId": new id}. */
    @FormUrlEncoded
    @POST("timeline/comment")
    fun addTimelineComment(
        @Field("timelineId") timeLineId: String,
        @Field("content") comment: String,
        @Field("commentId") commentId: String?
    ): Flowable<HttpResult<Map<String, Any?>>>

    @FormUrlEncoded
    @POST("timeline/comment/delete")
    fun deleteTimelineComment(@Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /** Marks a short video (its attachment [attachId]) watched, so the feed asked with excludeWatched=1 leaves it out. */
    @FormUrlEncoded
    @POST("timeline/markVideoVisited")
    fun markVideoVisited(
        @Field("momentUserId") momentUserId: String,
        @Field("attachId") attachId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Posts a luxury moment (type 30): uploaded photo ids, one caption list per photo as JSON
     * ([[{"xCoordinate","yCoordinate","hashtag"}]]) and hashtag ids (comma separated).
     */
    @FormUrlEncoded
    @POST("timeline/postLuxury")
    fun postLuxuryTimeline(
        @Field("content") content: String,
        @Field("attachIds") attachIds: String,
        @Field("captions") captions: String,
        @Field("hashtagIds") hashtagIds: String
    ): Flowable<HttpResult<TimeLineEntity>>

    /**
     * Adds an uploaded video (with its uploaded cover) to the profile and posts it as a video
     * moment; [tags] are hashtag ids (comma separated), [hashtagsJson] the older screen's form.
     */
    @FormUrlEncoded
    @POST("video/addProfileVideo")
    fun addProfileVideo(
        @Field("attachId") attachId: String,
        @Field("coverId") coverId: String,
        @Field("content") content: String = "",
        @Field("tags") tags: String? = null,
        @Field("hashtags") hashtagsJson: String? = null
    ): Flowable<HttpResult<ProfileVideoEntity>>

    /** One topic room by id, as a one-item list (empty when it is gone). */
    @GET("topicRoom/detail")
    fun getCurrentSelfChatRoomTopics(
        @Query("roomId") roomId: String,
        @Query("type") type: Int = 0
    ): Flowable<HttpResult<List<ChatRoomTopicListEntity>>>

    /* ----------------------------- fun events ----------------------------- */

    /**
     * The fun events feed. [searchType] "0" all, another value a CompanionTypeEntity id, "3" my
     * events; the own-events filter goes in it too: "3" hosting, "4" attending, "5" past (with
     * [isPast] 1).
     */
    @GET("companion/list")
    fun getCompanionList(
        @Query("page") page: Int,
        @Query("lat") lat: Int,
        @Query("lng") lng: Int,
        @Query("type") searchType: String,
        @Query("isPast") isPast: Int
    ): Flowable<HttpResult<List<CompanionEntity>>>

    /** One user's fun events ([inviteType] 3 hosting, 4 attending, 5 past; "0" = all of them), or only [companionId]. */
    @GET("companion/userList")
    fun setCompanionDetail(
        @Query("userId") userId: String,
        @Query("page") page: Int,
        @Query("lat") lat: Int = 0,
        @Query("companionId") companionId: String? = null,
        @Query("isPast") isPast: Int = 0,
        @Query("inviteType") inviteType: String = "0"
    ): Flowable<HttpResult<List<CompanionEntity>>>

    /**
     * Asks to join a fun event with a note ([type] 1), or asks the host to hold an ended one again
     * ([type] 2); an event anyone can attend lets the caller in at once.
     */
    @FormUrlEncoded
    @POST("companion/request")
    fun requestCompanion(
        @Field("companionId") companionId: String,
        @Field("content") content: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("companion/delete")
    fun deleteCompanion(@Field("companionId") companionId: String): Flowable<HttpResult<BooleanEntity>>

    /** The host accepts [userId]'s request, or the invited [userId] accepts the host's invite. */
    @FormUrlEncoded
    @POST("companion/accept")
    fun acceptRequestCompanion(
        @Field("companionId") companionId: String,
        @Field("userId") userId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** [type] 1 like, 0 unlike. */
    @FormUrlEncoded
    @POST("companion/like")
    fun setCompanionLike(
        @Field("companionId") companionId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /** Attendees ([status] 1) or pending requests ([status] 0) of a fun event. */
    @GET("companion/attendees")
    fun getCompanionAttendList(
        @Query("companionId") companionId: String,
        @Query("status") status: Int,
        @Query("page") page: Int
    ): Flowable<HttpResult<List<CompanionAttendEntity>>>

    /** A fun event's comments, newest first, with each one's reply count. */
    @GET("companion/comments")
    fun getCompanionCommentList(
        @Query("companionId") companionId: String,
        @Query("page") page: Int
    ): Flowable<HttpResult<List<CompanionCommentEntity>>>

    /** The replies to a fun event's comment [commentId], ten a page. */
    @GET("companion/replies")
    fun getCompanionCommentReplyList(
        @Query("commentId") commentId: String,
        @Query("page") page: Int
    ): Flowable<HttpResult<CompanionCommentReplyListEntity>>

    /** Comments on a fun event, or replies to [parentCommentId]; the answer's commentId is the new one's id. */
    @FormUrlEncoded
    @POST("companion/comment")
    fun postCompanionComment(
        @Field("companionId") companionId: String,
        @Field("content") content: String,
        @Field("parentCommentId") parentCommentId: String? = null
    ): Flowable<HttpResult<Map<String, Any?>>>

    /** Deletes the caller's own comment (with its replies) or reply. */
    @FormUrlEncoded
    @POST("companion/deleteComment")
    fun deleteCompanionComment(@Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /** Posts a fun event: the form's fields (country_id, state_id, city_id, departure_time, expected_time, type, title, describe, inviteType, attachIds ...). */
    @FormUrlEncoded
    @POST("companion/post")
    fun postCompanion(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /** Uploads the photos of a multipart [body] (parts "file"); answers one entry (id, url) a photo. */
    @POST("upload/file")
    fun uploadFileTest(@Body body: okhttp3.RequestBody): Flowable<HttpResult<List<com.ralrofen.common.data.entity.PhotoEntity>>>
}
