/*
 * Lists custom wink texts, one row per entry, each with an underlined edit link. Tapping the link
 * sends a signed-in user who is not gold to the upgrade screen. In every other case it opens the
 * customized-wink settings route with the row's position.
 */
package com.ralrofen.common.wink

import android.graphics.Paint
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.click

class CustomWinkAdapter : BaseQuickAdapter<CustomWinkEntity, BaseViewHolder>(R.layout.item_wink_custom_dialog) {

    override fun convert(holder: BaseViewHolder, item: CustomWinkEntity) {
        val tvEdit = holder.getView<TextView>(R.id.tvEdit)
        holder.getView<TextView>(R.id.tv).text = item.content
        tvEdit.run {
            // Assigning flags replaces every flag the paint already had, including anti-aliasing,
            // so anti-aliasing is switched back on just below.
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            paint.isAntiAlias = true
        }
        tvEdit.click {
            // If no user is signed in, this block is skipped and the edit screen opens as for a
            // gold user.
            UserManager.getInstance().user?.let {
                if (!it.isGold()) {
                    goUpgrade(openFrom = "customized_winks")
                    return@click
                }
            }
            goToEditWink(item)
        }
    }

    private fun goToEditWink(item: CustomWinkEntity) {
        go("/setting/customizedWink") {
            // The index is looked up from the item when the link is tapped, not captured when the
            // row is bound.
            withInt("wink_position", getItemPosition(item))
        }
    }
}
