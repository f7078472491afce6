package com.ralrofen.common.net

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.discover.entity.ExtSearchEntity
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends).
 * Paths here and the stand-in server's table (stubs/server) must stay the same.
 */
@JvmSuppressWildcards
interface ApiDiscover {

    /** The discover search: "find[...]" filter fields (SearchFilterEntity.getMap) plus page. */
    @GET("search/browse")
    fun searchBrowse(@QueryMap map: Map<String, Any>): Flowable<HttpResult<List<ListUserEntity>>>

    /** The extended search: the strict results in list, and a widened search in extends. */
    @GET("search/ext")
    fun extSearch(@QueryMap map: Map<String, Any>): Flowable<HttpResult<ExtSearchEntity>>

    /** Verified members: page, find[gender], sort. */
    @GET("search/verified")
    fun getCertifiedList(@QueryMap map: Map<String, Any>): Flowable<HttpResult<List<ListUserEntity>>>

    /** Premium members: page, find[gender], sort. */
    @GET("search/premium")
    fun getPremiumMemberList(@QueryMap map: Map<String, Any>): Flowable<HttpResult<List<ListUserEntity>>>

    /** Reverse matches (users whose match preferences I fit): page, find[gender], sort. */
    @GET("search/reverse")
    fun getReverseMatches(@QueryMap map: Map<String, Any>): Flowable<HttpResult<List<ListUserEntity>>>
}
