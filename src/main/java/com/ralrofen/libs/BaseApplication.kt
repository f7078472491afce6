package com.ralrofen.libs

import android.app.Application
import android.content.Context

/**
 * Base application: keeps the application context reachable from anywhere through [gContext].
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        private var context: Context? = null

        /**
         * The application context. Reading it before [onCreate] has run throws; check
         * [mAppContextIsInit] first where that can happen.
         */
        val gContext: Context
            @JvmName("gContextProperty")
            get() = context ?: throw IllegalStateException("BaseApplication has not been created yet")

        fun getGContext(): Context = gContext

        fun mAppContextIsInit(): Boolean = context != null

        /**
         * Set while the token-invalid notice is being shown, so it is shown only once until the
         * user has been signed out.
         */
        var showTokenInvalid = false
    }
}
