package com.ralrofen.common.net

import java.util.Properties

/**
 * Server addresses. The API base URL is read, in this order, from the system property `api.url`,
 * then from `api.url` in the class-path resource `host.properties`; it defaults to the stand-in
 * server on this machine, http://127.0.0.1:8099/. The chat socket lives on the same host under
 * `ws?token=` (override with `im.url`).
 */
object Host {

    private const val DEFAULT_API_URL = "http://127.0.0.1:8099/"

    private val settings: Properties by lazy {
        Properties().apply {
            Host::class.java.classLoader?.getResourceAsStream("host.properties")?.use { load(it) }
        }
    }

    private fun setting(key: String): String? =
        System.getProperty(key)?.takeIf { it.isNotBlank() } ?: settings.getProperty(key)?.takeIf { it.isNotBlank() }

    val API_URL: String by lazy {
        (setting("api.url") ?: DEFAULT_API_URL).let { if (it.endsWith("/")) it else "$it/" }
    }

    /** The access token is appended to this prefix to open the chat socket. */
    val IM_CONNECT_URL_PREFIX: String by lazy {
        setting("im.url") ?: (API_URL.replaceFirst("http", "ws") + "ws?token=")
    }
}
