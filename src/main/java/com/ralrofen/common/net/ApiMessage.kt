package com.ralrofen.common.net

import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.data.entity.SearchChatRoomTopicListEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiMessage {

    /**
     * The chat backgrounds I can choose (system ones and those I uploaded); with [userId] and
     * [attachId] only the background [userId] set with that attachment.
     */
    @GET("chat/backgrounds")
    fun getChatListBackgroundList(
        @Query("userId") userId: String = "",
        @Query("attachId") attachId: String = "",
    ): Flowable<HttpResult<List<ChatBackgroundListEntity>>>

    /** Topic rooms whose title or description holds [name]: one page and the number of all matches. */
    @GET("topicRoom/search")
    fun getChatRoomSearchTopicsList(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int = 20,
        @Query("name") name: String,
    ): Flowable<HttpResult<SearchChatRoomTopicListEntity>>
}
