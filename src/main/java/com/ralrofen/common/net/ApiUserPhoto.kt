package com.ralrofen.common.net

/**
 * Part of [ApiService] (Retrofit reads the methods of the interfaces it extends): my photos, albums and verifications.
 * Paths here and the stand-in server's table (stubs/server, UserPhotoRoutes) must stay the same.
 */
@JvmSuppressWildcards
interface ApiUserPhoto
