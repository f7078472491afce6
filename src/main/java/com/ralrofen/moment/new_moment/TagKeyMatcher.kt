package com.ralrofen.moment.new_moment

import com.ralrofen.common.data.entity.TagEntity

/**
 * Predicate that matches a [TagEntity] whose id equals the captured key.
 */
internal class TagKeyMatcher(private val key: Long) : (TagEntity) -> Boolean {
    /**
     * Ids are text, so the key is compared in decimal form, e.g. 42 -> "42".
     */
    override fun invoke(it: TagEntity): Boolean = key.toString() == it.id
}
