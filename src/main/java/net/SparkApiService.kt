package net

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.TokenInterceptor
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.QueryMap
import java.util.concurrent.TimeUnit

/**
 * The spark (swipe cards) part of the HTTP API, on the same host as
 * [com.ralrofen.common.net.ApiService]: the next cards to swipe. The search map holds the filter
 * (page, pageSize, distance ...); the answer leaves out me, blocked users and users I already
 * liked or passed.
 */
@JvmSuppressWildcards
interface SparkApiService {

    @GET("spark/search")
    fun search(@QueryMap searchMap: Map<String, Any>): Flowable<HttpResult<List<ListUserEntity>>>

    @GET("spark/newSearch")
    fun newSearch(@QueryMap searchMap: Map<String, Any>): Flowable<HttpResult<List<ListUserEntity>>>

    companion object {
        val api: SparkApiService by lazy {
            Retrofit.Builder()
                .baseUrl(Host.API_URL)
                .client(
                    OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(TokenInterceptor())
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(SparkApiService::class.java)
        }
    }
}
