/*
 * Turns item/action pairs into full-width TextView rows inside a BottomSheetDialog. Builder
 * collects the pairs in call order and may add one cancel row at the bottom. build hands the
 * private constructor a snapshot of the list, and init builds every row once. Each item row either
 * dismisses the sheet and then runs its action, or only runs the action, depending on the item's
 * autoCloseAfterClicked flag. Item.goldOnly is carried along but is not read anywhere in this
 * class.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string

/**
 * A bottom sheet of actions (icon + label), built with [Builder]: each item runs its action and
 * closes the sheet.
 */
class MoreDialog private constructor(
    context: Context,
    items: List<Pair<Item, () -> Unit>>,
    withCancel: Boolean,
    cancelTypeface: Typeface? = null
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    /**
     * An icon of 0 means a text-only row. autoCloseAfterClicked defaults to true.
     */
    data class Item(@DrawableRes val icon: Int, val text: String, val goldOnly: Boolean = false, val autoCloseAfterClicked: Boolean = true)

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_more_dialog)
            setPadding(0, 8.dp2Px(), 0, 8.dp2Px())
        }
        /**
         * Rows appear in the order the pairs were added, and duplicate pairs become separate rows.
         */
        items.forEach { (item, action) ->
            root.addView(row(context, item.text, item.icon).apply {
                click {
                    // dismiss is called before the action runs. When the flag is false, the sheet
                    // stays open and closing it is up to the action.
                    if (item.autoCloseAfterClicked) dismiss()
                    action()
                }
            })
        }
        if (withCancel) {
            // The icon 0 adds no drawable. CENTER gravity then replaces the row's CENTER_VERTICAL,
            // so the label is also centered horizontally.
            root.addView(row(context, string(R.string.label_cancel), 0).apply {
                gravity = Gravity.CENTER
                // With a null typeface, the cancel row keeps the row's default font.
                cancelTypeface?.let { typeface = it }
                click { dismiss() }
            })
        }
        setContentView(root)
    }

    /**
     * Every row, cancel included, comes from here: 15sp text, at least 52dp tall, 24dp side
     * padding, and the icon on the start side with 16dp spacing.
     */
    private fun row(context: Context, text: String, @DrawableRes icon: Int) = TextView(context).apply {
        this.text = text
        textSize = 15f
        setTextColor(context.getColor(R.color.text_theme))
        gravity = Gravity.CENTER_VERTICAL
        minHeight = 52.dp2Px()
        setPadding(24.dp2Px(), 0, 24.dp2Px(), 0)
        compoundDrawablePadding = 16.dp2Px()
        // 0 is the "no icon" value, so no drawable is set for it.
        if (icon != 0) setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Collects rows and cancel settings. Every add method returns the same Builder, so calls can
     * be chained.
     */
    class Builder(private val context: Context) {
        private val items = mutableListOf<Pair<Item, () -> Unit>>()
        private var withCancel = false
        private var cancelTypeface: Typeface? = null

        /**
         * Appends one row and keeps any duplicates.
         */
        fun addItem(item: Pair<Item, () -> Unit>): Builder = apply { items += item }

        fun addReportItem(action: () -> Unit): Builder =
            addItem(Item(R.drawable.ic_report, context.getString(R.string.label_report)) to action)

        fun addBlockItem(action: () -> Unit): Builder =
            addItem(Item(R.drawable.ic_block, context.getString(R.string.label_block)) to action)

        fun addDeleteItem(action: () -> Unit): Builder =
            addItem(Item(R.drawable.ic_delete, context.getString(R.string.label_delete)) to action)

        fun addRelyItem(action: () -> Unit): Builder =
            addItem(Item(R.drawable.mom_ic_comment, context.getString(R.string.mom_reply)) to action)

        fun addEditItem(action: () -> Unit): Builder =
            addItem(Item(R.drawable.ic_edit, context.getString(R.string.label_edit)) to action)

        /** The edit row with the caller's [icon]. */
        fun addEditItem(@androidx.annotation.DrawableRes icon: Int, action: () -> Unit): Builder =
            addItem(Item(icon, context.getString(R.string.label_edit)) to action)

        /** The delete row (the story comments' name: [click], named only). */
        fun addDeleteItem(click: () -> Unit, vararg none: Unit): Builder = addDeleteItem(click)

        /** The delete row with the caller's [icon]. */
        fun addDeleteItem(@androidx.annotation.DrawableRes icon: Int, action: () -> Unit): Builder =
            addItem(Item(icon, context.getString(R.string.label_delete)) to action)

        /** A cancel row, written in [cancelTxtGUI] (or [typeface], its other name) when given. */
        fun cancelButton(cancelTxtGUI: Typeface? = null, typeface: Typeface? = null): Builder = apply {
            // Calling cancelButton more than once still yields one cancel row, using the last
            // call's typeface.
            withCancel = true
            // cancelTxtGUI wins when both typefaces are given. If both are null, the default font
            // is used.
            cancelTypeface = cancelTxtGUI ?: typeface
        }

        /**
         * Icon 0 makes these blog rows text only.
         */
        fun addFlowBlogItem(action: () -> Unit): Builder =
            addItem(Item(0, context.getString(R.string.blog2_follow_blog)) to action)

        fun addUnFlowBlogItem(action: () -> Unit): Builder =
            addItem(Item(0, context.getString(R.string.blog2_unfollow_blog)) to action)

        fun addAuthorBlogItem(action: () -> Unit): Builder =
            addItem(Item(0, context.getString(R.string.blog2_author_blogs)) to action)

        /**
         * toList copies the pairs, so adding items after build does not affect an already built
         * dialog.
         */
        fun build(): Dialog = MoreDialog(context, items.toList(), withCancel, cancelTypeface)
    }
}
