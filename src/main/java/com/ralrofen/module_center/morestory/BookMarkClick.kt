/*
 * Click handler that flips a bookmark icon's selected state, relabels it, and sends a subscribe or
 * unsubscribe request through the adapter based on the item's current subscription flag.
 */
package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.data.entity.MoreInfoStoryEntity

class BookMarkClick(
    private val ivBookMark: ImageView,
    private val tvBookMark: TextView,
    private val item: MoreInfoStoryEntity,
    private val adapter: MoreInfoListAdapter
) : (View) -> Unit {
    override fun invoke(it: View) {
        ivBookMark.isSelected = !ivBookMark.isSelected
        tvBookMark.text = if (ivBookMark.isSelected) "Saved" else "Save"
        // The view always toggles, but the request follows the stored flag, so values other than 0
        // or 1 update only the view.
        if (item.isSubscribed == 0) {
            adapter.subscribeRequest(item)
        } else if (item.isSubscribed == 1) {
            adapter.unSubscribe?.invoke(item)
            adapter.unSubscribeRequest(item)
        }
    }
}
