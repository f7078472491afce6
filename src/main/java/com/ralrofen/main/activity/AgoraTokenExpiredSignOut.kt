/*
 * Clears the application-wide showTokenInvalid flag first, then signs the current user out through
 * UserManager.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication

internal object AgoraTokenExpiredSignOut :()->Unit{
        override fun invoke() {
            BaseApplication.showTokenInvalid = false
            UserManager.instance.signOut()
        }
}
