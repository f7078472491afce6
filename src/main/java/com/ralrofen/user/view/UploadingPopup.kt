/*
 * show is called again and again with progress. The dialog is built lazily on the first call and
 * reused until it is dismissed. The dismiss listener then clears it and calls the CancelListener,
 * so the next show builds a new one. setFailed only changes flags, and the following show reads
 * them.
 */
package com.ralrofen.user.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

/**
 * Shows how far a photo upload got ("Uploading 1/2"), or that it failed with retry and close
 * buttons. Closing it, or the last photo arriving, tells the [CancelListener].
 */
class UploadingPopup(
    private val activity: Activity?,
    private val onRetryCallback: (() -> Unit)? = null,
    private val onCloseCallback: (() -> Unit)? = null,
) {
    interface CancelListener {
        fun onCancel()
    }

    private var isFailed = false
    private var showErrorPopup = true
    private var cancelListener: CancelListener? = null
    private var dialog: Dialog? = null
    private lateinit var tvStatus: TextView
    private lateinit var tvRetry: TextView

    /**
     * show never resets these flags, so a failure stays shown until setFailed is called again.
     */
    fun setFailed(isFailed: Boolean, needShowErrorPopup: Boolean) {
        this.isFailed = isFailed
        this.showErrorPopup = needShowErrorPopup
    }

    fun setOnCancelListener(listener: CancelListener) {
        cancelListener = listener
    }

    private fun build(activity: Activity): Dialog {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 36, 48, 36)
        }
        tvStatus = TextView(activity).apply { id = R.id.tv_upload_status }
        tvRetry = TextView(activity).apply { id = R.id.tv_upload_retry; text = activity.getString(R.string.label_upload_retry) }
        val tvClose = TextView(activity).apply { id = R.id.tv_upload_close; text = activity.getString(R.string.label_upload_close) }
        content.addView(tvStatus)
        content.addView(tvRetry)
        content.addView(tvClose)
        // Retry dismisses first, so onCancel runs before the retry callback. Close runs its
        // callback before dismissing.
        tvRetry.click { dialog?.dismiss(); onRetryCallback?.invoke() }
        tvClose.click { onCloseCallback?.invoke(); dialog?.dismiss() }
        return Dialog(activity).apply {
            setContentView(content)
            // This fires on every dismissal: retry, close, completion, or a hidden failure.
            setOnDismissListener { dialog = null; cancelListener?.onCancel() }
        }
    }

    /** Shows [current] of [total] photos uploaded (or the failure); [anchor] is not needed by a dialog. */
    @Suppress("UNUSED_PARAMETER")
    fun show(current: Int, total: Int, anchor: View? = null) {
        val host = activity ?: return
        if (host.isFinishing || host.isDestroyed) return
        // A failure whose popup is suppressed closes any open dialog, which still triggers
        // onCancel.
        if (isFailed && !showErrorPopup) {
            dialog?.dismiss()
            return
        }
        val shown = dialog ?: build(host).also { dialog = it }
        tvStatus.text = when {
            isFailed -> host.getString(R.string.label_upload_failed)
            current >= total -> host.getString(R.string.label_upload_done)
            else -> host.getString(R.string.label_uploading_count, current, total)
        }
        tvRetry.visible(isFailed && onRetryCallback != null)
        if (!shown.isShowing) shown.show()
        // With show(1, 2) the dialog stays open. With show(2, 2) it shows the done text and is
        // dismissed at once, which calls onCancel.
        if (!isFailed && current >= total) shown.dismiss()
    }
}
