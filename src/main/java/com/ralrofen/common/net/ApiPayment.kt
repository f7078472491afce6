package com.ralrofen.common.net

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): payment plans, purchases and their history.
 * Paths here and the stand-in server's table (stubs/server, PaymentRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiPayment
