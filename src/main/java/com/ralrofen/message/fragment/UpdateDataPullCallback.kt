/*
 * After a pull refresh, turns off load-more on the fragment's refresh layout when the new list
 * fits within the visible rows.
 */
package com.ralrofen.message.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import com.ralrofen.message.db.MessageUsers

internal class UpdateDataPullCallback(
  private val fragment: ConversationFragment,
) : (List<MessageUsers>) -> Unit {
  override fun invoke(newData: List<MessageUsers>) {
    val layoutManager = fragment.rvList.layoutManager as LinearLayoutManager
    val lastIndex = layoutManager.findLastCompletelyVisibleItemPosition()
    //数据条数不超过最后完全可见位置时，关闭加载更多
    if (newData.size <= lastIndex) {
      fragment.srlContent.apply {
        setEnableLoadMore(false)
        setEnableLoadMoreWhenContentNotFull(false)
      }
    }
  }
}
