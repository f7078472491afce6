/*
 * Shows a bubble popup of sort options next to an anchor view and marks the current choice with a
 * check icon. The init block builds the list: it drops the premium divider for gold users and
 * collapses entries with duplicate keys. It also wires the item taps and the dismiss listener.
 * Nothing appears until show() runs; show() measures the room under the anchor, picks the arrow
 * direction, caps the list height and dims the window, and the dismiss listener undoes that
 * dimming.
 */
package com.ralrofen.module_center

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

class AppCenterFilterPopup(
    private val activity: Activity,
    private val anchor: View,
    private val filterList: List<FilterSortTypeEntity>,
    private val currentSortTypeEntity: FilterSortTypeEntity,
    private val onChooseItem: (FilterSortTypeEntity) -> Unit = {},
    private val onDismiss: (() -> Unit)? = null
) {

    /** The names the show-off list gives (named only): [data] the choices, [sort] the current one, [onFilterItemComplete] hears the pick. */
    constructor(vararg none: Byte, context: Activity, anchor: View, data: List<FilterSortTypeEntity>, sort: FilterSortTypeEntity,
                onFilterItemComplete: (FilterSortTypeEntity) -> Unit) : this(context, anchor, data, sort, onFilterItemComplete)

    // 弹窗布局
    private val popupRoot: View =
        UIHelper.inflate(activity, R.layout.app_center_list_popup)

    private val bubbleLinearView: BubbleLinearLayout = popupRoot.findViewById(R.id.filter_root)
    private val rvSortBy: RecyclerView = popupRoot.findViewById(R.id.rvSortBy)

    // The one popup instance wraps the inflated root and its bubble layout; item taps dismiss it
    // and show() opens it.
    private val popWindow: BubblePopupWindow = BubblePopupWindow(
        popupRoot,
        bubbleLinearView
    )

    /**
     * 筛选排序列表的适配器
     * 控制ui是否选中
     */
    inner class FilterSortAdapter(private var sortTypeEntity: FilterSortTypeEntity) :
        BaseDelegateMultiAdapter<FilterSortTypeEntity, BaseViewHolder>() {
        init {
            // 分隔项使用类型 0，其余使用类型 1
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<FilterSortTypeEntity>() {
                override fun getItemType(data: List<FilterSortTypeEntity>, position: Int): Int {
                    // Divider entries get type 0 and all others type 1; these numbers must match
                    // the addItemType registrations below.
                    return if (data[position].key == "KEY_PREMIUM_DIVIDING") 0 else 1
                }
            })
            getMultiTypeDelegate()?.apply {
                addItemType(0, com.ralrofen.common.R.layout.item_dividing_line_sort)
                addItemType(1, com.ralrofen.common.R.layout.item_moment_blog_sort)
            }
        }

        // Counts only the list entries, so the row count equals the size of the list given to
        // setList.
        override fun getItemCount(): Int {
            return data.size
        }

        override fun convert(holder: BaseViewHolder, item: FilterSortTypeEntity) {
            // Divider rows only fix their text size; taps on them are filtered in the click
            // listener, not here.
            if(item.key == "KEY_PREMIUM_DIVIDING") {
                holder.getView<TextView>(com.ralrofen.common.R.id.text_view).keepOriginTextSize(15F)
            }
            else {
                holder.getView<TextView>(com.ralrofen.common.R.id.tvSort).text = item.key
                val checkedView = holder.getView<ImageView>(com.ralrofen.common.R.id.ivChoice)
                // Key or value may match, so an entry with a different key but the same value is
                // also checked, e.g. current key "Newest" value 2 and item key "Latest" value 2.
                if (sortTypeEntity.key == item.key || sortTypeEntity.value == item.value) {
                    checkedView.visible()
                } else checkedView.invisible()
            }
        }
    }


    init {
        val adapter = FilterSortAdapter(currentSortTypeEntity)
        // 会员用户不显示高级分隔项
        val isGold = UserManager.getInstance().user?.isGold() == true
        val filterList=if (isGold) {
            filterList.filter { it.key != "KEY_PREMIUM_DIVIDING" }
        } else filterList
        // distinctBy keeps the first entry for each key, so [A, B, A] becomes [A, B].
        adapter.setList(filterList.distinctBy { it.key })
        // Every tap closes the popup, including taps on the divider or the current choice.
        adapter.setOnItemClickListener { adapter, _, position ->
            popWindow.dismiss()
            (adapter.getItem(position) as FilterSortTypeEntity).apply {
                // Picking the current key or the divider only closes the popup; onChooseItem is
                // not called.
                if (currentSortTypeEntity.key != key && key != "KEY_PREMIUM_DIVIDING") {
                    onChooseItem.invoke(this)
                }
            }
        }
        with(rvSortBy) {
            layoutManager = LinearLayoutManager(activity)
            setAdapter(adapter)
        }

        // Undoes the 0.9 alpha set in show() for any way the popup closes, then calls onDismiss.
        popWindow.setOnDismissListener {
            activity.window.attributes = activity.window.attributes.apply {
                alpha = 1.0f
            }
            onDismiss?.invoke()
        }
        // 设置弹窗内边距
        popWindow.setPadding(16.dp2Px())
    }

    /**
     * 展示弹窗
     */
    fun show() {
        val locations = IntArray(2)
        anchor.getLocationInWindow(locations)

        val screenHeight = ScreenUtils.getScreenHeight()
        val navigationBarRealHeight = ScreenUtil.getNavigationBarRealHeight(activity)
        // Adds 50dp and the navigation bar height to the anchor's window Y to estimate where the
        // popup would start.
        val anchorLocationY = locations[1] + 50.dp2Px()+ navigationBarRealHeight

        // Example: screen 2000px, anchor Y 1700, 50dp = 150px, nav bar 100px gives 1950, so the
        // difference is 50.
        val calculateDiffHeight = screenHeight - anchorLocationY

        val arrowDirection: BubbleStyle.ArrowDirection
        // With 100dp = 300px, that 50 is too little room, so the arrow points down and the list
        // height is capped at 1950.
        if (calculateDiffHeight < 100.dp2Px()) {
            arrowDirection = BubbleStyle.ArrowDirection.Down
            val layoutParams = rvSortBy.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.matchConstraintMaxHeight = anchorLocationY
        } else {
            arrowDirection = BubbleStyle.ArrowDirection.Up
            val layoutParams = rvSortBy.layoutParams as ConstraintLayout.LayoutParams
            // With enough room below, the list height is capped at the space left beneath the
            // anchor.
            layoutParams.matchConstraintMaxHeight = calculateDiffHeight
        }

        popWindow.showArrowTo(anchor, arrowDirection, 8)
        // Dims the window while the popup is open; the dismiss listener sets it back to 1.0.
        activity.window.attributes = activity.window.attributes.apply {
            alpha = 0.9f
        }
    }


}
