package com.ralrofen.common.net

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): activity notifications and push.
 * Paths here and the stand-in server's table (stubs/server, NotificationRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiNotification
