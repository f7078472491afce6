package com.ralrofen.moment.new_moment

import com.ralrofen.common.data.entity.TagEntity

/**
 * Same mapping as TagIdMapper: yields the tag's id unchanged.
 */
internal object TagIdMapperAlt : (TagEntity) -> CharSequence {
    override fun invoke(it: TagEntity): CharSequence = it.id
}
