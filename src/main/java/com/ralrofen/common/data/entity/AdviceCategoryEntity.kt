package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

/** A dating-tip category; its [children] are the sub-categories a tip is posted under. */
data class AdviceCategoryEntity(
    var id: String = "",
    var title: String = "",
    var topPopular: Int = 0,
    var category: String = "",
    var cid: String = "",
    var children: MutableList<AdviceCategoryChildrenEvent> = mutableListOf(),
) : BaseExpandNode() {
    override val childNode: MutableList<BaseNode>
        get() = children.toMutableList()
}
