/*
 * Plugs JSON into ARouter's object extras. The @Route annotation registers the class, object2Json
 * writes an object to a string, and parseObject reads it back using a full Type rather than only a
 * Class.
 */
package com.ralrofen.common.router.provider

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.facade.service.SerializationService
import com.ralrofen.libs.utils.json.JsonUtil
import java.lang.reflect.Type

/**
 * How ARouter turns the objects of `withObject(...)` into extras and back: JSON through [JsonUtil].
 */
@Route(path = "/common/jsonSerialization")
class JsonSerializationService : SerializationService {

    /**
     * Nothing needs setting up, so the context is ignored.
     */
    override fun init(context: Context?) {}

    @Deprecated("ARouter's older form", ReplaceWith("parseObject(input, clazz)"))
    override fun <T : Any?> json2Object(input: String?, clazz: Class<T>?): T = JsonUtil.fromJson(input, clazz as Class<T>)

    override fun object2Json(instance: Any?): String = JsonUtil.toJson(instance)

    override fun <T : Any?> parseObject(input: String?, clazz: Type?): T = JsonUtil.fromJson(input, clazz as Type)
}
