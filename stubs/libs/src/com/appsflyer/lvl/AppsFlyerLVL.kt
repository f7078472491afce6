// Stand-in for AppsFlyer's optional licence-verification module, which the served AppsFlyer SDK
// loads by name and no registry serves (see README). There is no licence server here: it always refuses.
package com.appsflyer.lvl

import android.content.Context

object AppsFlyerLVL {
    interface resultListener {
        fun onLvlResult(signedData: String?, signature: String?)
        fun onLvlFailure(e: Exception?)
    }

    @JvmStatic
    fun checkLicense(nonce: Long, context: Context?, listener: resultListener?) {
        listener?.onLvlFailure(IllegalStateException("No licence server"))
    }
}
