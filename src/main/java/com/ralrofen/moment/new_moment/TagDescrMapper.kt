/*
 * Maps a tag to its descr text for display.
 */
package com.ralrofen.moment.new_moment

import com.ralrofen.common.data.entity.TagEntity

internal object TagDescrMapper : (TagEntity) -> CharSequence {
    override fun invoke(it: TagEntity): CharSequence = it.descr
}
