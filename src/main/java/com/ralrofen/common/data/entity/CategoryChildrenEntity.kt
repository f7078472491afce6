/*
 * One JSON category, usable as an expandable node in a tree list adapter.
 */
package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.google.gson.annotations.SerializedName

data class CategoryChildrenEntity(
    val category: String,
    val children: List<Any>,
    @SerializedName("id")
    val id: Long = 0,
    val label: String,
    val pid: String,
    @SerializedName("cnt")
    val cnt: Int = 0
) : BaseExpandNode()
{
    /**
     * Always null, so the adapter sees no child nodes regardless of children.
     */
    override val childNode: MutableList<BaseNode>? = null
}
