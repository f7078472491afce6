package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseNode

/** A dating-tip sub-category; [cnt] is the number of tips in it. */
data class AdviceCategoryChildrenEvent(
    var category: String = "",
    var cid: String = "",
    var id: String = "",
    var title: String = "",
    var cnt: Int = 0,
    var topPopular: Int = 0,
) : BaseNode() {
    override val childNode: MutableList<BaseNode>? get() = null
}
