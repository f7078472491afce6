/*
 * Shows a user's favorite things as wrap-around tags limited to three rows, with an underlined
 * control that reveals the rest. The comma-separated keys in the user's favoriteThings are matched
 * against the child entries of TypeConfig's favorite-things tree. calculateItemLine then measures
 * how many of those tags fit in three rows of the screen width, and initFlowData inflates that
 * many tag views into the FlowLayout. When the user has no favorites, the item is collapsed to
 * zero height instead of being removed.
 */
package com.ralrofen.profile.adapter

import android.graphics.Paint
import android.text.Layout
import android.text.TextPaint
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.profile.R

class UserProfileFavoriteThingsProvider : BaseItemProvider<Any>() {

    override val itemViewType get() = "27".toInt()

    override val layoutId get() = R.layout.item_profile_my_favorite_things

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val flowLayout = helper.getView<FlowLayout>(R.id.fl_layout)
        val tvFlowMore = helper.getView<TextView>(R.id.tv_flow_more)
        // Assigning the flag replaces any paint flags the view already had.
        tvFlowMore.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        val favoriteThingsStr = user.favoriteThings
        if (favoriteThingsStr != null && favoriteThingsStr.isNotEmpty()) {
            // Height is reset to wrap content because a recycled holder may still carry the zero
            // height set for an empty user.
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Keys are compared as exact strings, so a space after a comma stops that key from
            // matching.
            val ids = favoriteThingsStr.split(",")
            initFlowLayout(flowLayout, tvFlowMore, ids)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    /**
     * Returns true when tags were cut off. Without expand, tags are added up to the index from
     * calculateItemLine; with expand, all tags are added. Because i is incremented after each add
     * and then checked against position, the loop adds position + 1 views.
     */
    fun initFlowData(flowLayout: FlowLayout, dataList: List<TypeEntity>, expand: Boolean = false): Boolean {
        flowLayout.removeAllViews()
        var i = 0
        var position = dataList.size - 1
        var isMoreHide = false
        if (!expand) {
            position = calculateItemLine(dataList)
            isMoreHide = position < dataList.size - 1
        }
        for (entity in dataList) {
            val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            val tv = view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
            tv.text = entity.value
            //add
            flowLayout.addView(view)
            if (++i > position) break
        }
        return isMoreHide
    }

    private fun initFlowLayout(flowLayout: FlowLayout, tvFlowMore: TextView, ids: List<String>) {
        val contentList = mutableListOf<TypeEntity>()
        val list = TypeConfig.instance.typeFavoriteThings
        // Tags follow the config's order, not the order of the user's keys. A key repeated in the
        // user's list still adds its entry only once.
        for (typeLevelEntity in list) {
            for (typeEntity in typeLevelEntity.child) {
                if (ids.contains(typeEntity.key.toString())) {
                    contentList.add(typeEntity)
                }
            }
        }
        val isMoreHide = initFlowData(flowLayout, contentList)
        if (isMoreHide) tvFlowMore.visible()
        else tvFlowMore.gone()
        //show more
        tvFlowMore.click {
            initFlowData(flowLayout, contentList, true)
            tvFlowMore.gone()
        }
    }

    //计算 显示三排 的 tag数
    private fun calculateItemLine(contentList: List<TypeEntity>, maxLine: Int = 3): Int {
        // Returns the index of the last tag that fits in maxLine rows. Tags are packed greedily
        // into rows of the screen width less 32dp, and each tag is its text width plus 36dp; the
        // inflated tag is used only for its text paint. For example, with 1000 px of room and 300
        // px tags, three fit per row, the tenth tag would open a fourth row, and 8 is returned. If
        // every tag fits, size - 1 is returned.
        val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
        val tv = view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        val screenWidth = context.resources.displayMetrics.widthPixels - 32.dp2Px()
        val paint: TextPaint = tv.paint
        var itemWidth: Int
        var rowWidth = screenWidth //用于计算 每行的剩余宽度
        var itemLine = 1
        var position = 0
        for (item in contentList) {
            itemWidth = Layout.getDesiredWidth(item.value, 0, item.value.length, paint).toInt() +
                    36.dp2Px()
            // A tag wider than the remaining space starts a new row, even when it is the first
            // tag, and it is counted on that new row.
            if (rowWidth < itemWidth) {//item + 页面间距
                itemLine++
                if (itemLine > maxLine) {
                    // position counts the tags already placed, so position - 1 is the index of the
                    // last of them.
                    return position - 1
                }
                rowWidth = screenWidth
            }
            position++
            rowWidth -= itemWidth
        }
        return position - 1
    }
}
