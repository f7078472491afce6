package com.ralrofen.common.net

import com.ralrofen.common.data.entity.PaymentHistoryListEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): payment plans, purchases and their history.
 * Paths here and the stand-in server's table (stubs/server, PaymentRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiPayment {

    /** A Google Play purchase for the server to verify; only a verified one makes the user a member. */
    @FormUrlEncoded
    @POST("payment/verify")
    fun verifyPurchase(
        @Field("productId") productId: String,
        @Field("purchaseToken") purchaseToken: String,
        @Field("packageName") packageName: String
    ): Flowable<HttpResult<Any>>

    @GET("payment/history")
    fun getPaymentHistoryList(): Flowable<HttpResult<PaymentHistoryListEntity>>

    /** Turns auto-renew off; the account password confirms it. */
    @FormUrlEncoded
    @POST("payment/cancelSubscription")
    fun cancelSubscription(@Field("password") password: String): Flowable<HttpResult<Any>>
}
