// Stand-in for Firebase Cloud Messaging (an outside push service that cannot be reached here).
// It hands out a push token of this install, made once per process; no messages arrive through it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installToken = "local-" + UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
