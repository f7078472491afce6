package com.ralrofen.common.util

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager

/** The signed-in user as kept on this device. */
object CacheUtil {
    fun getUser(): UserEntity? = UserManager.instance.user
}
