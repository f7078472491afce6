/*
 * Returns the tag's descr wrapped in literal text; descr "abc" gives "(abc(|" plus a newline and
 * "))".
 */
package com.ralrofen.moment.ui.add

import com.ralrofen.common.data.entity.TagEntity

internal object TagDescrTransform:(TagEntity)->CharSequence{
    override fun invoke(it: TagEntity): CharSequence {
        return "(${it.descr}(|\n))"
    }
}
