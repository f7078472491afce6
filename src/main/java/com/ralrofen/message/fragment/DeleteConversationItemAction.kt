/*
 * Smoothly closes the swipe menu of one conversation row in a quick adapter.
 */
package com.ralrofen.message.fragment

import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.message.R

private class DeleteConversationItemAction(
  private val adapter: BaseQuickAdapter<*, *>,
  private val position: Int,
) : () -> Unit {
  override fun invoke() {
    // Header rows are counted first, so with one header, position 2 maps to view index 3.
    val view = adapter.getViewByPosition(
      adapter.headerLayoutCount + position,
      R.id.conversationItemRoot,
    ) as? ConversationSwipeMenuLayout
    view?.smoothClose()
  }
}
