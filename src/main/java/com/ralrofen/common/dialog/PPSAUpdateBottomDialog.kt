/*
 * Shows a centered, non-cancelable dialog asking the user to accept or decline an updated
 * agreement, with tappable service-agreement and privacy-policy links in its tip text. Either
 * button calls dealPPSA with the id from ppsaInfoEvent. Accepting records that id on the current
 * user and closes the dialog. Declining runs signOut, which clears the session and some
 * preferences before closing. dealPPSA and withLoading share the loadingDialog field, and show and
 * onDismiss post a PPSADismissEvent.
 */
package com.ralrofen.common.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.ralrofen.common.R
import com.ralrofen.common.event.PPSADismissEvent
import com.ralrofen.common.event.PPSAInfoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil

import io.reactivex.FlowableTransformer

class PPSAUpdateBottomDialog : DialogFragment() {
    /**
     * Its id is sent with both answers and is stored as the user's agreed id on acceptance, so it
     * has to be assigned before a button is pressed.
     */
    var ppsaInfoEvent: PPSAInfoEvent? = null
    /**
     * Runs from onDismiss on every close, whether it follows acceptance or sign-out.
     */
    var disMissCallback: (() -> Unit)? = null
    /**
     * Shared by dealPPSA and withLoading, and each new show replaces the reference. The decline
     * path therefore dismisses the first loader before signOut creates the second.
     */
    private var loadingDialog: LoadingDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setStyle(STYLE_NORMAL, R.style.MoreDialog)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.layout_ppsa_update_bottom_view, container, false)
        val dialog = super.getDialog()
        val window = dialog?.window
        val wl = window?.attributes
        wl?.gravity = Gravity.CENTER
        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
        // drawn.
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.run {
            // The width is 85% of the screen: a 1080 px screen gives 918 px. The height follows
            // the content.
            attributes.width = (ScreenUtil.screenWidth * 0.85).toInt()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        // Returning true consumes the back key. Together with the two calls above, the dialog
        // closes only through the dismiss calls in the request handlers.
        dialog?.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        bindAction(view)
        bindSpannableView(view)
    }

    private fun bindSpannableView(rootView: View) {
        val agreementTipTv = rootView.findViewById<TextView>(R.id.agreementTipTv)
        // The format string receives the app name in two places.
        val tip = String.format(
            string(R.string.update_ppsa_bottom_tip),
            string(R.string.app_name),
            string(R.string.app_name)
        )
        agreementTipTv.text = tip
        val agreement = string(R.string.label_service_agreement)
        val privacyPolicy = string(R.string.label_privacy_policy)
        val spannableString = SpannableString(tip)
        var serviceStart = 0
        var serviceEnd = 0
        // The last occurrence of the label is used. If the label is absent, both offsets stay 0.
        if (tip.lastIndexOf(agreement) != -1) {
            serviceStart = tip.lastIndexOf(agreement)
            serviceEnd = serviceStart + agreement.length
        }

        // Both spans draw in the theme color, underlined and bold, so the two labels stand out
        // from the rest of the tip.
        spannableString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = color(R.color.key_theme)
                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }

            override fun onClick(widget: View) {
                goToServiceAgreementPage()
            }
        }, serviceStart, serviceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        var privacyPolicyStart = 0
        var privacyPolicyEnd = 0
        if (tip.lastIndexOf(privacyPolicy) != -1) {
            privacyPolicyStart = tip.lastIndexOf(privacyPolicy)
            privacyPolicyEnd = privacyPolicyStart + privacyPolicy.length
        }
        spannableString.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = color(R.color.key_theme)
                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }

            override fun onClick(widget: View) {
                goToPrivacyPolicyPage()
            }
        }, privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A transparent highlight stops a tapped link from being left tinted.
        agreementTipTv.highlightColor = Color.TRANSPARENT
        // This replaces the plain text set earlier with the spanned version.
        agreementTipTv.setText(spannableString)
        // Required so the clickable spans receive touch events
        agreementTipTv.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindAction(view: View) {
        val btnLeft = view.findViewById<Button>(R.id.btn_left)
        val btnRight = view.findViewById<Button>(R.id.btn_right)
        // The left button declines and the right button accepts.
        btnLeft.click {
            dealPPSA(false)
        }
        btnRight.click {
            dealPPSA(true)
        }
    }

    private fun goToServiceAgreementPage() {
        jumpPhoneBrowser(
            requireContext(),
            "https://www.app.example/" + string(R.string.serviceAgreement_url),
            string(R.string.label_service_agreement)
        )
    }

    private fun goToPrivacyPolicyPage() {
        jumpPhoneBrowser(
            requireContext(),
            "https://www.app.example/" + string(R.string.privacyPolicy_url),
            string(R.string.label_privacy_policy)
        )
    }

    private fun dealPPSA(isAgree: Boolean) {
        // The server receives 1 for agree and 2 for decline.
        val type = if (isAgree) 1 else 2
        loadingDialog = LoadingDialog(requireContext()).apply {
            show()
        }
        ApiService.api.dealPPSA(ppsaInfoEvent?.id.toString(), type)
            .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(null, {
                // When declining, this loader is closed here because signOut shows its own. The
                // dialog stays open until sign-out succeeds.
                if (!isAgree) loadingDialog?.dismiss()
                if (isAgree) {
                    // The accepted id is kept on the in-memory user, as a string.
                    UserManager.instance.user?.agreedPpsaID = ppsaInfoEvent?.id.toString()
                    dialog?.dismiss()
                    loadingDialog?.dismiss()
                } else signOut()
            }, { loadingDialog?.dismiss() }))
    }

    /**
     * On success the user is signed out locally, three preference keys are reset and the dialog
     * closes, which fires onDismiss. The error handler does nothing; withLoading still removes the
     * loader.
     */
    internal fun signOut() = ApiService.api.signOut().compose(RxUtil.ioMain()).compose(withLoading())
        .subscribe(HttpResultSubscriber(this, {
            boolean(R.bool.new_live_support)
            BaseApplication.showTokenInvalid = false
            UserManager.instance.signOut()
            SharedPreferenceUtil.put("key_is_first_time", false)
            SharedPreferenceUtil.put("key_current_guide_view", 0)
            SharedPreferenceUtil.put("key_spark_timer", 0)
            dialog?.dismiss()
        }, { }))

    /**
     * doOnSubscribe shows the loader when the request starts. doFinally dismisses it on success,
     * error or cancellation alike.
     */
    private fun <T> withLoading() =
        FlowableTransformer<T, T> {
            it.doOnSubscribe {
                loadingDialog = LoadingDialog(requireContext()).apply {
                    show()
                }
            }.doFinally {
                loadingDialog?.dismiss()
            }
        }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // This is posted after the fragment transaction is requested, with isShow true.
        EventBusHelper.post(PPSADismissEvent(isShow = true, false))
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The callback runs before the hide event is posted and before the fragment's own
        // dismissal handling.
        disMissCallback?.invoke()
        EventBusHelper.post(PPSADismissEvent(isShow = false, true))
        super.onDismiss(dialog)
    }
}
