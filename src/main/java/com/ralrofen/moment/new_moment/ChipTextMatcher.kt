package com.ralrofen.moment.new_moment

import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.view.nachos.chip.Chip

/**
 * Predicate matching a [TagEntity] by comparing its display text with the
 * text of the supplied [Chip].
 */
internal class ChipTextMatcher(private val chip: Chip) : (TagEntity) -> Boolean {
    /**
     * Matches on display text, so every tag whose descr equals the chip text matches.
     */
    override fun invoke(it: TagEntity): Boolean = it.descr == chip.text
}
