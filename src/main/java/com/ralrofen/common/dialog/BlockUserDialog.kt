package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil

/**
 * Confirms blocking a user, with an optional reason (null when left blank). onReportClick, when
 * given, shows a "report instead" link.
 */
class BlockUserDialog(
    context: Context,
    private val onConfirm: (reason: String?) -> Unit,
    private val onReportClick: (() -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    /** The name some lists give the report link's action. */
    constructor(context: Context, onConfirm: (reason: String?) -> Unit, report: () -> Unit, vararg none: Unit) : this(context, onConfirm, onReportClick = report)

    /** And the name the first-date ideas list gives it (named only). */
    constructor(context: Context, onConfirm: (reason: String?) -> Unit, vararg none: Char, onReport: () -> Unit) : this(context, onConfirm, onReportClick = onReport)

    /** The form with an unused cancel action before the report link's. */
    constructor(context: Context, onConfirm: (reason: String?) -> Unit, onCancel: (() -> Unit)?, report: () -> Unit) : this(context, onConfirm, onReportClick = report)

    /** The names the photo request list and the question comments give: [onBlockConfirm], the report link's [onReport] / [reportBlockUser]. */
    constructor(context: Context, onBlockConfirm: (reason: String?) -> Unit, onReport: (() -> Unit)? = null, reportBlockUser: (() -> Unit)? = null, vararg none: Long) :
        this(context, onBlockConfirm, onReportClick = onReport ?: reportBlockUser)

    /** The names the story lists give (named only): [block] confirms, [report] the report link's action. */
    constructor(context: Context, vararg none: Char, block: (reason: String?) -> Unit, report: () -> Unit) : this(context, block, onReportClick = report)

    /** The name the story details give the report link's action: [rightBtnAction] (named only). */
    constructor(context: Context, onConfirm: (reason: String?) -> Unit, vararg none: Char, rightBtnAction: () -> Unit, end: Unit = Unit) :
        this(context, onConfirm, onReportClick = rightBtnAction)

    /** The names the show-off details give (named only): [blockTypeAction] confirms, [reportAction] the report link's action. */
    constructor(context: Context, vararg none: Byte, blockTypeAction: (reason: String?) -> Unit, reportAction: () -> Unit) :
        this(context, blockTypeAction, onReportClick = reportAction)

    private val etReason: EditText by bind(R.id.et_block_reason)
    private val tvBlock: TextView by bind(R.id.tv_block_confirm)
    private val tvCancel: TextView by bind(R.id.tv_block_cancel)
    private val tvReport: TextView by bind(R.id.tv_block_report)

    init {
        setContentView(R.layout.dialog_block_user)
        tvCancel.click { dismiss() }
        tvBlock.click {
            dismiss()
            onConfirm(etReason.text.toString().trim().ifEmpty { null })
        }
        tvReport.visible(onReportClick != null)
        tvReport.click {
            dismiss()
            onReportClick?.invoke()
        }
    }

    override fun onStart() {
        super.onStart()
        window?.attributes = window?.attributes?.apply {
            width = (ScreenUtil.getScreenWidth() * 0.9).toInt()
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
