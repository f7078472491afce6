package com.ralrofen.user.infoStuff.helper

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager

/** Reads and writes the signed-in user's profile option fields by their form name ("user[height]"). */
object StuffDataHelper {

    private fun field(type: String) = type.removePrefix("user[").removeSuffix("]")

    /** The user's key for [type] (0 when unanswered). */
    fun getValue(user: UserEntity, type: String): Long = runCatching {
        (UserEntity::class.java.getMethod("get" + field(type).replaceFirstChar { it.uppercase() }).invoke(user) as Number).toLong()
    }.getOrDefault(0L)

    /** Stores [key] as the user's answer to [type], as an Int or a Long as the field is. */
    fun setValue(user: UserEntity, type: String, key: Long) {
        val setter = UserEntity::class.java.methods.firstOrNull { it.name == "set" + field(type).replaceFirstChar { c -> c.uppercase() } && it.parameterCount == 1 } ?: return
        setter.invoke(user, if (setter.parameterTypes[0] == Int::class.javaPrimitiveType) key.toInt() else key)
    }

    /** True when the signed-in user has answered [type]. */
    fun isFilledOutType(type: String): Boolean = UserManager.getInstance().user?.let { getValue(it, type) != 0L } ?: false
}
