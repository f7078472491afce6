package com.ralrofen.setting.adapter

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.ralrofen.common.data.entity.AdviceEntity

/** A dating tip's title row; its one child is the tip's text. Starts collapsed. */
class AdviceTitleNode(val advice: AdviceEntity) : BaseExpandNode() {
    private val nodes = mutableListOf<BaseNode>(AdviceContentNode(advice.content))

    init {
        isExpanded = false
    }

    override val childNode: MutableList<BaseNode> get() = nodes
}

/** A dating tip's text row. */
class AdviceContentNode(val content: String) : BaseNode() {
    override val childNode: MutableList<BaseNode>? get() = null
}
