/*
 * Shows the user's favorite things in the profile editor as tags, and only when a boolean resource
 * turns the feature on. The comma-separated IDs in userInfo.favoriteThings are matched against the
 * children of TypeConfig's favorite-thing categories, and each match becomes a tag in the
 * FlowLayout. An empty string falls back to a hint in the ExpandableTextView instead. Both attach
 * and update rebuild the view through initContent. After the first layout pass, a one-shot
 * listener caps the flow at MAX_ROW lines and reveals an underlined more link that lifts the cap.
 */
package com.ralrofen.user.fragment.editor

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind

class FavoriteThingEditor(fragment: Fragment) : BaseEditor2(fragment) {

    companion object {
        /**
         * Row cap for the tag flow: when the laid-out flow has more than 3 lines, specifyLines
         * limits it to 3 until the more link is tapped.
         */
        private const val MAX_ROW = 3
    }

    override fun enable(): Boolean {
        return boolean(com.ralrofen.common.R.bool.has_favorite_things_feature)
    }

    private val tvFavorite by bind<ExpandableTextView>(this, R.id.tv_fav_thing_content)
    private val flowLayout by bind<FlowLayout>(this, R.id.fl_layout)
    private val tvFlowMore by bind<TextView>(this, R.id.tv_flow_more)

    override fun attach() {
        tvFlowMore.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        editorView.click { }
        initContent()
    }

    override fun viewStub(): Int {
        return R.id.layout_favorite_thing
    }

    override fun update() {
        super.update()
        initContent()
    }

    private fun initContent() {
        // An empty ID string clears any tags left from an earlier call, blanks the text and sets
        // the hint.
        if (userInfo.favoriteThings.isEmpty()) {
            flowLayout.removeAllViews()
            flowLayout.gone()
            tvFlowMore.gone()
            tvFavorite.visible()
            tvFavorite.setOriginalText("")
            tvFavorite.setHint(string(R.string.label_favorite_thing_hint))
        } else {
            val list = mutableListOf<TypeEntity>()
            val favoriteThings = userInfo.favoriteThings.split(",")
            // Matching keeps config order, not the order of the saved IDs, and compares keys as
            // strings. With favoriteThings "7,3" and children keyed 3, 5 and 7, the list holds 3
            // then 7. A repeated ID adds no extra tag, since each child is tested only once.
            TypeConfig.getInstance().typeFavoriteThings.forEach { entity ->
                entity.child.forEach {
                    if (favoriteThings.contains(it.key.toString())) {
                        list.add(it)
                    }
                }
            }
            tvFavorite.gone()
            flowLayout.visible()
            initFlowData(flowLayout, list)
            // The row count is known only after layout, so this listener checks it once and then
            // removes itself. Each non-empty initContent call registers a fresh one.
            flowLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    if (flowLayout.getLineNumList().size > MAX_ROW) {
                        tvFlowMore.visible()
                        flowLayout.specifyLines(MAX_ROW)
                    } else {
                        tvFlowMore.gone()
                    }
                }
            })
            tvFlowMore.click {
                tvFlowMore.gone()
                // Raises the line limit to the tag count and re-inflates the tags, so the flow
                // lays out again past the three-row cap.
                flowLayout.specifyLines(list.size)
                initFlowData(flowLayout, list)
            }
            // The hidden text view still receives the names joined with the default ", "
            // separator, and its hint is cleared.
            tvFavorite.setOriginalText(list.joinToString(transform = { it.value }))
            tvFavorite.setHint("")
        }
    }

    private fun initFlowData(flowLayout: FlowLayout, dataList: List<TypeEntity>) {
        // Clearing first keeps repeated calls from update or the more link from stacking duplicate
        // tags.
        flowLayout.removeAllViews()
        dataList.forEach { entity ->
            val inflate = UIHelper.inflate(fragment.context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            val tv = inflate.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
            tv.text = entity.value
            flowLayout.addView(inflate)
        }
    }
}
