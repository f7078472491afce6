package com.ralrofen.common.util

import android.content.Context
import android.content.SharedPreferences
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication

/**
 * The app's key-value store. A key may hold "(user_id)", which is replaced by the signed-in user's
 * id, so each account keeps its own value.
 */
object SharedPreferenceUtil {

    private const val FILE_NAME = "ralrofen_preferences"
    private const val USER_ID_HOLDER = "(user_id)"
    private const val SAVE_TIME_SUFFIX = "_save_time_expire"

    private val sp: SharedPreferences
        get() = BaseApplication.gContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun instance(): SharedPreferenceUtil = this

    private fun realKey(key: String): String =
        if (key.contains(USER_ID_HOLDER)) {
            key.replace(USER_ID_HOLDER, UserManager.getInstance().user?.userId ?: "")
        } else {
            key
        }

    /**
     * Reads the value stored under key, as the type of default; default when nothing (or a value
     * of another type) is stored.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T {
        val k = realKey(key)
        if (!sp.contains(k)) return default
        return try {
            when (default) {
                is String -> sp.getString(k, default)
                is Int -> sp.getInt(k, default)
                is Long -> sp.getLong(k, default)
                is Boolean -> sp.getBoolean(k, default)
                is Float -> sp.getFloat(k, default)
                is Double -> sp.getFloat(k, default.toFloat()).toDouble()
                else -> sp.all[k]
            } as T
        } catch (e: ClassCastException) {
            default
        }
    }

    /**
     * Stores value under key. With apply false the write is committed before returning.
     */
    fun put(key: String, value: Any?, apply: Boolean = true) {
        val editor = sp.edit()
        val k = realKey(key)
        when (value) {
            null -> editor.remove(k)
            is String -> editor.putString(k, value)
            is Int -> editor.putInt(k, value)
            is Long -> editor.putLong(k, value)
            is Boolean -> editor.putBoolean(k, value)
            is Float -> editor.putFloat(k, value)
            is Double -> editor.putFloat(k, value.toFloat())
            else -> editor.putString(k, value.toString())
        }
        if (apply) editor.apply() else editor.commit()
    }

    fun remove(key: String) {
        val k = realKey(key)
        sp.edit().remove(k).remove(k + SAVE_TIME_SUFFIX).apply()
    }

    fun setNull(key: String) = remove(key)

    /**
     * Stores value for saveTime milliseconds; after that getWithSaveTime answers its default.
     */
    fun putWithSaveTime(key: String, value: Boolean, saveTime: Long) {
        val k = realKey(key)
        sp.edit().putBoolean(k, value)
            .putLong(k + SAVE_TIME_SUFFIX, System.currentTimeMillis() + saveTime)
            .apply()
    }

    fun getWithSaveTime(key: String, default: Boolean): Boolean {
        val k = realKey(key)
        val expire = sp.getLong(k + SAVE_TIME_SUFFIX, 0L)
        if (expire <= System.currentTimeMillis()) return default
        return sp.getBoolean(k, default)
    }
}
