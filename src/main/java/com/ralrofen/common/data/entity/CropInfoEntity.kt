package com.ralrofen.common.data.entity

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * The part of a photo shown as the avatar: a region [imageWidth] x [imageHeight] whose top-left
 * corner is at ([left], [top]) in the photo, in pixels, as the server sends them (text). Empty =
 * the whole photo. Lists send it as text (see ListUserEntity.cropInfo): the JSON of this object,
 * or "" for none.
 */
@JsonAdapter(CropInfoEntity.FromJsonOrText::class)
data class CropInfoEntity(
    var imageHeight: String? = "",
    var imageWidth: String? = "",
    var left: String? = "",
    var top: String? = "",
) {
    class FromJsonOrText : JsonDeserializer<CropInfoEntity> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CropInfoEntity {
            val text = if (json.isJsonPrimitive) json.asString else null
            if (text != null && text.isBlank()) return CropInfoEntity()
            val crop = if (text != null) JsonParser.parseString(text).asJsonObject else json.asJsonObject
            fun part(name: String) = crop.get(name)?.takeIf { !it.isJsonNull }?.asString
            return CropInfoEntity(part("imageHeight"), part("imageWidth"), part("left"), part("top"))
        }
    }
}
