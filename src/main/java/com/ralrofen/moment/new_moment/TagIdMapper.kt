package com.ralrofen.moment.new_moment

import com.ralrofen.common.data.entity.TagEntity

/**
 * Returns the tag's id as text, usable as a joinToString transform.
 */
internal object TagIdMapper :(TagEntity)-> CharSequence {
    override fun invoke(it: TagEntity): CharSequence {
        return it.id
    }
}
