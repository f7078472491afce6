/*
 * Inflates dialog_verify_email and drives one CountDownTimer tied to the resend link. show starts
 * the timer and each resend tap restarts it; dismiss or the owner's destruction cancels it. The
 * dialog registers itself on the owner's lifecycle so it closes when that owner is destroyed.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

/**
 * Asks for the code sent to email. onSubmit gets the typed code, onResend asks for a new code
 * (allowed again after a countdown), onContactUs opens help. The dialog stays open after a submit:
 * the caller dismisses it once the code is accepted.
 */
class VerifyEmailDialog(
    context: Context,
    owner: LifecycleOwner,
    email: String,
    private val onSubmit: (String) -> Unit,
    private val onResend: () -> Unit,
    private val onContactUs: () -> Unit
) : Dialog(context, R.style.MasonAppTheme_Dialog), DefaultLifecycleObserver {

    /**
     * These are delegates, and init sets the content view before reading any of them.
     */
    private val tvEmail by bind<TextView>(R.id.tv_verify_email)
    private val etCode by bind<EditText>(R.id.et_verify_code)
    private val tvResend by bind<TextView>(R.id.tv_resend)
    private val btnSubmit by bind<Button>(R.id.btn_submit)
    private val tvContactUs by bind<TextView>(R.id.tv_contact_us)
    private val ivClose by bind<ImageView>(R.id.iv_close)

    /**
     * Counts down 60s in 1s ticks, keeping the link disabled and showing whole seconds left; for
     * example, 59_400ms left shows 59. onFinish re-enables the link.
     */
    private val resendTimer = object : CountDownTimer(RESEND_WAIT_MILLIS, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            tvResend.isEnabled = false
            tvResend.text =
                R.string.verify_email_resend_in.string((millisUntilFinished / 1000L).toString())
        }

        override fun onFinish() {
            tvResend.isEnabled = true
            tvResend.text = R.string.verify_email_resend.string()
        }
    }

    init {
        setContentView(R.layout.dialog_verify_email)
        // Because the dialog is not cancelable, neither the back key nor an outside tap closes it;
        // only the close icon or the caller can.
        setCancelable(false)
        tvEmail.text = R.string.verify_email_sent_to.string(email)
        // Submit stays disabled until the field holds non-blank text.
        btnSubmit.isEnabled = false
        etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                btnSubmit.isEnabled = !s.isNullOrBlank()
            }
        })
        btnSubmit.click {
            // Whitespace is trimmed, so "  1234 " is submitted as "1234".
            onSubmit(etCode.text.toString().trim())
        }
        tvResend.click {
            // Restarting the timer begins the full wait again before the new code is requested.
            resendTimer.start()
            onResend()
        }
        tvContactUs.click {
            onContactUs()
        }
        ivClose.click {
            dismiss()
        }
        // Observing the owner lets onDestroy close the dialog along with it.
        owner.lifecycle.addObserver(this)
    }

    override fun show() {
        super.show()
        // The countdown starts after the window is shown, and every show restarts the wait.
        resendTimer.start()
    }

    override fun dismiss() {
        resendTimer.cancel()
        super.dismiss()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        resendTimer.cancel()
        // This calls super.dismiss directly because the timer is already cancelled. The isShowing
        // check skips a dialog that is not on screen.
        if (isShowing) super.dismiss()
    }

    companion object {
        /**
         * The resend wait is 60 seconds.
         */
        private const val RESEND_WAIT_MILLIS = 60_000L
    }
}
