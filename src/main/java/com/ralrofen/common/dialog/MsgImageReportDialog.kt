/*
 * Shows a dialog where the user picks one report reason from a horizontal list and may type a
 * description, then passes the chosen key and text to reportAction. The reasons come from
 * TypeConfig. The dialog's key and value fields hold the current pick, and both the row
 * highlighting and the report button's state read them. Typing and picking both lead to
 * updateReportEnable, which blocks reporting while key 16 is picked with fewer than 10 trimmed
 * characters.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil

class MsgImageReportDialog(
    context: Context,
    private val isCustomSticker: Boolean = false,
    private val reportAction: ((id: Long, value: String) -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val tvCancel: TextView by bind(R.id.tvCancel)
    private val tvReport: TextView by bind(R.id.tvReport)
    private val reportRv: RecyclerView by bind(R.id.reportRv)
    private val tvTitle: TextView by bind(R.id.title)
    private val etDesc: EditText by bind(R.id.etDesc)
    private val tvDesc: TextView by bind(R.id.tvDesc)
    private val tvWarn: TextView by bind(R.id.tv_warn)

    /**
     * These defaults are kept only when the configured reason list is empty; otherwise the adapter
     * setup replaces both with the first entry.
     */
    private var key = 19L
    private var value = "Porn"
    private var reportDesc = ""

    /**
     * The adapter is built on first access in init. Seeding key and value from data[0] here is
     * what makes the first reason render as selected in convert.
     */
    private val selectAdapter by lazy {
        Adapter().apply {
            setList(TypeConfig.getInstance().typeMsgImageReport.data)
            if (data.isNotEmpty()) {
                key = data[0].key
                value = data[0].value
            }
            setOnItemClickListener { _, _, i ->
                this@MsgImageReportDialog.key = getItem(i).key
                this@MsgImageReportDialog.value = getItem(i).value
                // The whole list is redrawn because both the previous pick and the new pick change
                // their bold and selected state.
                notifyDataSetChanged()
                // Only the hint text changes here; the 10-character rule itself is applied by
                // updateReportEnable just below.
                if (this@MsgImageReportDialog.key == 16L) {
                    tvDesc.text = string(R.string.label_more_details_must)
                } else {
                    tvDesc.text = string(R.string.label_more_details)
                }
                updateReportEnable()
            }
        }
    }

    init {
        setContentView(R.layout.dialog_message_image_report)
        reportRv.run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = selectAdapter
            addLinearItemDecoration(true, 16.dp2Px(), false, false)
        }
        tvCancel.click {
            dismiss()
        }
        // On gaining focus, the warning shows only if key 16 is picked and the text is too short.
        // Losing focus leaves the warning as it was.
        etDesc.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tvWarn.visible(key == 16L && etDesc.text.toString().trim().length < 10)
            }
        }
        etDesc.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateReportEnable()
            }
        })
        // The button starts enabled. updateReportEnable re-evaluates it only after an edit or a
        // new pick.
        tvReport.isSelected = true
        tvReport.setTextColor(context.color(R.color.black))
        tvReport.isEnabled = true
        tvReport.click {
            dismiss()
            // A non-blank trimmed description replaces the reason's label as the value sent, so
            // typing "  spam ad " sends "spam ad". An empty box sends the label from the list.
            etDesc.text.trim().also {
                if (it.isNotEmpty()) {
                    value = it.toString()
                }
            }
            reportAction?.invoke(key, value)
        }
        // The 10 passed to the format string matches the minimum length checked for key 16.
        tvWarn.text = string(R.string.edit_profile_min_char_tip, 10)

        if (isCustomSticker) {
            tvTitle.text = string(R.string.what_s_wrong_with_this_emoji)
        }
    }

    // Reason 16 needs a description of at least 10 characters before reporting is allowed
    private fun updateReportEnable() {
        if (key == 16L && etDesc.text.toString().trim().length < 10) {
            tvWarn.visible(etDesc.hasFocus())
            tvReport.isSelected = false
            tvReport.setTextColor(context.color(R.color.color_999999))
            tvReport.isEnabled = false
        } else {
            tvWarn.gone()
            tvReport.isSelected = true
            tvReport.setTextColor(context.color(R.color.black))
            tvReport.isEnabled = true
        }
    }

    override fun onStart() {
        super.onStart()
        window?.run {
            setGravity(Gravity.CENTER)
            // The width is 90% of the screen, so 1080 px gives 972 px; the height follows the
            // content.
            attributes.width = (ScreenUtil.getScreenWidth() * 0.9).toInt()
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    private inner class Adapter :
        BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_image_report) {

        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<TextView>(R.id.tvReportTitle).run {
                text = item.value
                val btnReport = holder.getView<View>(R.id.btnReport)
                // A row is marked selected by comparing its key with the dialog's current key, so
                // rows sharing a key would all be highlighted.
                if (this@MsgImageReportDialog.key == item.key) {
                    typeface = Typeface.create(typeface, Typeface.BOLD)
                    btnReport.isSelected = true
                } else {
                    typeface = Typeface.create(typeface, Typeface.NORMAL)
                    btnReport.isSelected = false
                }
            }
        }
    }
}
