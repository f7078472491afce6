/*
 * Builds a grid divider with 12dp between items and 6dp at the sides. It draws a bottom edge but
 * no left, right or top edge.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider

object AlbumItemDecoration : () -> GridLayoutDivider {
    override fun invoke(): GridLayoutDivider {
        return GridLayoutDivider.Builder()
            .setDividerThickness(12.dp2Px())
            .setSideDividerThickness(6.dp2Px())
            .drawLREdgesDivider(false)
            .drawTopEdgeDivider(false)
            .drawBottomEdgeDivider(true)
            .build()
    }
}
