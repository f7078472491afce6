/*
 * Builds a TypeEntity from the tag's id and description and hands it to the holder's hashtag click
 * callback.
 */
package com.ralrofen.moment.tiktok_video.adapter

import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.TagEntity

internal class HashTagClick(
    private val tag: TagEntity,
    private val holder: TiktokVideoAdapterHolder
) : () -> Unit {
    override fun invoke() {
        val typeEntity = TypeEntity(tag.id.toLong(), tag.descr)
        // If the holder has no callback set, the click does nothing.
        holder.clickHashTagCallback?.invoke(typeEntity)
    }
}
