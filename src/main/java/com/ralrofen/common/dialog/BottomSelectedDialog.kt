package com.ralrofen.common.dialog

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.includeValue
import com.ralrofen.common.data.config.valueBinaryLength
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.genderToPlural

/**
 * A bottom sheet to choose from the options of [valueList], starting from [defaultData].
 *
 * With [multiNum] 1 (and not [isArray]) one option is chosen: a tap hands its key to
 * [selectCallback] and closes the sheet; with [supportBlank] a tap on the chosen option clears the
 * choice (key 0). Otherwise up to [multiNum] options are chosen (their keys summed as bits) and
 * Done hands over the sum; Done needs a choice when [chooseAtLeastOne] or not [supportBlank].
 * Closing the sheet without a choice calls [cancelCallback]. Options needing gold send a non-gold
 * member to the upgrade page; disabled options are dimmed. [genderToPlural] shows gender words in
 * the plural.
 */
class BottomSelectedDialog(
    context: Context,
    private val valueList: TypeEntityList,
    defaultData: Long,
    private val supportBlank: Boolean = true,
    private val multiNum: Int = 1,
    subTitle: String = "",
    title: String = "",
    private val cancelCallback: () -> Unit = {},
    private val selectCallback: (Long) -> Unit = {},
    private val chooseAtLeastOne: Boolean = false,
    private val genderToPlural: Boolean = false,
    isArray: Boolean = false,
    // other names callers give the two callbacks
    private val cancelListener: () -> Unit = {},
    private val clickListener: (Long) -> Unit = {},
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    /** The names the privacy STD row gives (named only, after [none]): data, defaultValue, onDismiss / onItemClick. */
    constructor(context: Context, vararg none: Unit, data: TypeEntityList, defaultValue: Long, supportBlank: Boolean = true, multiNum: Int = 1,
        subTitle: String = "", title: String = "", onDismiss: () -> Unit = {}, onItemClick: (Long) -> Unit = {}, chooseAtLeastOne: Boolean = false,
        genderToPlural: Boolean = false) :
        this(context, data, defaultValue, supportBlank, multiNum, subTitle, title, onDismiss, onItemClick, chooseAtLeastOne, genderToPlural)

    /** The names the sexuality editor gives: the current key, a skip option, how many to choose, cancel / choice callbacks. */
    constructor(context: Context, valueList: TypeEntityList, mSelectAge: Long, hasSkip: Boolean, selectNum: Int, subTitle: String, title: String,
        onCancel: () -> Unit, onItemClick: (Long) -> Unit, supportTouchEmpty: Boolean) :
        this(context, valueList, mSelectAge, hasSkip, selectNum, subTitle, title, onCancel, onItemClick) { setCanceledOnTouchOutside(supportTouchEmpty) }

    private val multi = multiNum > 1 || isArray
    private var result = defaultData
    private var chosen = false
    private val adapter = OptionAdapter()
    private val done = Button(context)

    init {
        val density = context.resources.displayMetrics.density
        val pad = (20 * density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_more_dialog)
            setPadding(pad, pad, pad, pad)
        }
        if (title.isNotEmpty()) {
            root.addView(TextView(context).apply {
                text = title
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.text_theme))
            })
        }
        if (subTitle.isNotEmpty()) {
            root.addView(TextView(context).apply {
                text = subTitle
                textSize = 13f
                setTextColor(context.getColor(R.color.color_888888))
                setPadding(0, (4 * density).toInt(), 0, 0)
            })
        }
        root.addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BottomSelectedDialog.adapter
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = (12 * density).toInt()
        })
        if (multi) {
            done.text = context.getString(R.string.label_done)
            done.setOnClickListener { choose(result) }
            root.addView(done, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt()).apply {
                topMargin = (12 * density).toInt()
                gravity = Gravity.CENTER_HORIZONTAL
            })
            updateDone()
        }
        setContentView(root)
        setOnDismissListener { if (!chosen) { cancelCallback(); cancelListener() } }
    }

    private fun choose(value: Long) {
        chosen = true
        dismiss()
        selectCallback(value)
        clickListener(value)
    }

    private fun updateDone() {
        done.isEnabled = result != 0L || (supportBlank && !chooseAtLeastOne)
    }

    private fun onOptionClick(item: TypeEntity) {
        if (!item.enableItem) return
        if (item.needGold && UserManager.getInstance().user?.isGold != true) {
            dismiss()
            goUpgrade()
            return
        }
        if (!multi) {
            choose(if (supportBlank && result == item.key) 0L else item.key)
            return
        }
        result = when {
            item.key == 0L -> 0L
            result.includeValue(item.key) -> result - item.key
            result.valueBinaryLength() < multiNum || multiNum <= 1 -> result + item.key
            else -> result
        }
        updateDone()
        adapter.notifyDataSetChanged()
    }

    private inner class OptionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = valueList.data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.layout_select_item, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = valueList.data[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.title).text = if (genderToPlural) item.value.genderToPlural() else item.value
            view.findViewById<View>(R.id.tvGold).visibility =
                if (item.needGold && UserManager.getInstance().user?.isGold != true) View.VISIBLE else View.GONE
            view.findViewById<ImageView>(R.id.checkbox).apply {
                setImageResource(if (multi) R.drawable.selector_check_box else R.drawable.choice_single_selector)
                isSelected = if (multi) result.includeValue(item.key) else result == item.key
            }
            view.alpha = if (item.enableItem) 1f else 0.2f
            view.setOnClickListener { valueList.data.getOrNull(holder.bindingAdapterPosition)?.let { onOptionClick(it) } }
        }
    }
}
