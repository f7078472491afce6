package com.ralrofen.common.net

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): the Me tab and profile editing.
 * Paths here and the stand-in server's table (stubs/server, UserEditRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiUserEdit
