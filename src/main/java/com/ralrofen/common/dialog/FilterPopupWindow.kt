package com.ralrofen.common.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.FilterSortTypeEntity

/**
 * A drop-down list of sort/filter choices with the chosen one checked. Tapping another choice
 * checks it, closes the list and hands it to [filterBlock]; a caller that refuses the choice puts
 * the check back with [notifyChoosePosition]. Tapping the checked choice only closes the list. With
 * [showGoldTips], choices that need gold carry a gold label.
 */
class FilterPopupWindow(
    context: Context,
    private val sortList: List<FilterSortTypeEntity>,
    current: FilterSortTypeEntity,
    private val filterBlock: (FilterSortTypeEntity) -> Unit,
    private val showGoldTips: Boolean = false,
) : PopupWindow(context) {

    private var chosen: FilterSortTypeEntity = current
    private val density = context.resources.displayMetrics.density
    private val root: View = LayoutInflater.from(context).inflate(R.layout.popup_filter_sort_window, null, false)
    private val arrow: ImageView = root.findViewById(R.id.ivFilterPopupArrow)
    private val sortAdapter = SortAdapter()

    /** The list's width in px. */
    var popWidth: Int
        get() = width
        @JvmName("updatePopWidth")
        set(value) {
            width = value
        }

    init {
        contentView = root
        width = (200 * density).toInt()
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        root.findViewById<RecyclerView>(R.id.rvFilterPopupSort).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = sortAdapter
        }
    }

    /** Checks the choice matching [entity] (by key, else by value). */
    fun notifyChoosePosition(entity: FilterSortTypeEntity) {
        chosen = entity
        sortAdapter.notifyDataSetChanged()
    }

    /** Sets the list's width in px. */
    fun setPopWidth(width: Int) {
        popWidth = width
    }

    /** Moves the pointer arrow [dp] dp from the list's start edge (toward the anchor it points at). */
    fun translationArrow(dp: Int) {
        arrow.translationX = dp * density
    }

    private fun isChosen(item: FilterSortTypeEntity) =
        if (chosen.key.isNotEmpty()) chosen.key == item.key else chosen.value == item.value

    private inner class SortAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = sortList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_filter_popup_sort, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = sortList[position]
            val view = holder.itemView
            val selected = isChosen(item)
            view.findViewById<TextView>(R.id.tvFilterPopupSort).apply {
                text = item.key
                paint.isFakeBoldText = selected
            }
            view.findViewById<View>(R.id.tvFilterPopupGold).visibility =
                if (showGoldTips && item.needGold) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.ivFilterPopupChoice).visibility =
                if (selected) View.VISIBLE else View.INVISIBLE
            view.setOnClickListener {
                val clicked = sortList.getOrNull(holder.bindingAdapterPosition) ?: return@setOnClickListener
                dismiss()
                if (isChosen(clicked)) return@setOnClickListener
                notifyChoosePosition(clicked)
                filterBlock(clicked)
            }
        }
    }
}
