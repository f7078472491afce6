package com.ralrofen.libs.utils.json

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * JSON conversion over one shared [Gson]. Parsing a null or empty string gives null; malformed
 * JSON throws Gson's JsonSyntaxException.
 */
object JsonUtil {

    private val gson = Gson()

    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)

    /** Serializes [obj] as the given [type], e.g. its declared class rather than a subclass. */
    @JvmStatic
    fun toJson(obj: Any?, type: Type): String = gson.toJson(obj, type)

    @JvmStatic
    fun <T> fromJson(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T = gson.fromJson(json, type)

    /** Parses an already-read JSON tree into [clazz]. */
    @JvmStatic
    fun <T> fromJson(json: com.google.gson.JsonElement?, clazz: Class<T>): T = gson.fromJson(json, clazz)

    /** Parses [json] into [clazz]; used to turn one entity's JSON form into another type. */
    @JvmStatic
    fun <T> convert(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
