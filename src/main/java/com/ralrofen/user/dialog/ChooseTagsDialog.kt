package com.ralrofen.user.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ralrofen.common.data.config.TypeEntityList

/**
 * Picks any number of tags from [typeEntityList]; the chosen keys are summed (the lists' keys are
 * bits) and handed to [onBtnClickListener] on Done, or on each tap when there is no Done button.
 */
class ChooseTagsDialog(
    private val context: Context,
    private val typeEntityList: TypeEntityList,
    private val onBtnClickListener: OnBtnClickListener,
    private val showDoneBtn: Boolean = true,
) {
    interface OnBtnClickListener {
        fun onDone(selectedKey: Long) {}
        fun onCancel() {}
    }

    private var title = ""
    private var selectedKey = 0L
    private var dialog: AlertDialog? = null

    fun setTitle(title: String) = apply { this.title = title; dialog?.setTitle(title) }

    fun setSubTitle(subTitle: String) = setTitle(subTitle)

    fun setSelectedKey(key: Long) = apply {
        selectedKey = key
        typeEntityList.data.forEachIndexed { i, t -> dialog?.listView?.setItemChecked(i, key and t.key != 0L) }
    }

    fun show() {
        val items = typeEntityList.data
        dialog = AlertDialog.Builder(context).setTitle(title)
            .setMultiChoiceItems(items.map { it.value }.toTypedArray(), items.map { selectedKey and it.key != 0L }.toBooleanArray()) { _, which, checked ->
                selectedKey = if (checked) selectedKey or items[which].key else selectedKey and items[which].key.inv()
                if (!showDoneBtn) onBtnClickListener.onDone(selectedKey)
            }
            .apply { if (showDoneBtn) setPositiveButton(android.R.string.ok) { _, _ -> onBtnClickListener.onDone(selectedKey) } }
            .setOnCancelListener { onBtnClickListener.onCancel() }
            .show()
    }
}
