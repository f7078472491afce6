package com.ralrofen.common.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.MatchNotSugEntity
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): the app center's
 * mini-modules. Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiCenterModules {

    /** The dating gallery's pictures, with their likes. */
    @get:GET("datingGallery/list")
    val datingGalleryList: Flowable<HttpResult<List<PictureEntity>>>

    /** Likes ([isLike] 1) or unlikes (0) a dating gallery picture. */
    @FormUrlEncoded
    @POST("datingGallery/like")
    fun likePictureForCubs(@Field("photoId") photoId: String, @Field("isLike") isLike: Int): Flowable<HttpResult<BooleanEntity>>

    /** Advice on an uploaded photo ([attachId] from uploadFile). */
    @FormUrlEncoded
    @POST("matchOrNot/suggestion")
    fun aiSuggestionMatchOrNot(@Field("attachId") attachId: String): Flowable<HttpResult<MatchNotSugEntity>>
}
