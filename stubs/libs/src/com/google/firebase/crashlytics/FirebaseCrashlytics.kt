// Stand-in for Firebase Crashlytics (an outside crash-report service): the user id goes to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun setUserId(id: String) {
        Log.d("FirebaseCrashlytics", "user id $id")
    }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
