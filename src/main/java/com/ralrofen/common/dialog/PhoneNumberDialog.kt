/*
 * Runs a full-screen, two-step phone verification flow: the user enters a number with a country
 * calling code, the server sends a code, and the user types the code back. onCreate inflates the
 * layout, then initView sets up the state and initListener wires the controls. The main path is
 * btnNext to checkPhone, then sendPhoneCode, then showEnterVerifyCodeView, which stores the
 * returned key and starts a 60-second resend timer. Entering a code calls doVerify, which either
 * hands the code to the caller or calls verifyPhoneCode. The EventBus registration made in
 * onCreate is removed only in dismiss.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.event.VerifyPhoneEvent
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.view.VerificationView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * canSkip controls the close icon, cancelability and the back key. When showEnterCodeView is set,
 * the dialog opens on the code step and passes codes to onVerifyCode instead of the server.
 * onGetVerifyCode, when given, replaces the built-in resend request. onDismiss runs only after a
 * successful server verification, not on every dismiss.
 */
class PhoneNumberDialog(
    context: Context,
    private val canSkip: Boolean,
    private val showEnterCodeView: Boolean = false,
    private val phoneNumber: String = "",
    private val countryCode: String = "",
    private val email: String = "",
    private val onVerifyCode: ((type: String) -> Unit)? = null,
    private val onGetVerifyCode: (() -> Unit)? = null,
    private val onDismiss: (() -> Unit)? = null
) :
    Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog) {

    /**
     * clVerifyCode and clPhoneNumber hold the two steps. Every step switch in this class shows one
     * and hides the other.
     */
    private val clVerifyCode by bind<NestedScrollView>(R.id.clVerifyCode)
    private val clPhoneNumber by bind<ConstraintLayout>(R.id.clPhoneNumber)
    private val ivClose by bind<View>(R.id.ivClose)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val vCode by bind<View>(R.id.vCode)
    private val tvCode by bind<TextView>(R.id.tvCode)
    private val etPhoneNumber by bind<EditText>(R.id.etPhoneNumber)
    private val ivPhoneClear by bind<ImageView>(R.id.ivPhoneClear)
    private val tvTry by bind<TextView>(R.id.tvTry)
    private val tvError by bind<TextView>(R.id.tvError)
    private val tvTips by bind<TextView>(R.id.tvTips)
    private val btnVerify by bind<Button>(R.id.btnVerify)
    private val btnNext by bind<Button>(R.id.btnNext)
    private val rvCodeData by bind<RecyclerView>(R.id.rvCodeData)
    private val tvEditPhone by bind<TextView>(R.id.tvEditPhone)
    private val tvSentVerify by bind<TextView>(R.id.tvSentVerify)
    private val contactUs by bind<TextView>(R.id.contact_us)
    private val tvTitleDe by bind<TextView>(R.id.tvTitleDe)
    private val tvVerifyError by bind<TextView>(R.id.tvVerifyError)
    private val etVerifyCode by bind<VerificationView>(R.id.et_verify_code)
    private val tvTryPhoneCall by bind<TextView>(R.id.tvTryPhoneCall)
    /**
     * Backs the country list. The item click listener indexes into this list, so its order must
     * match what the adapter displays.
     */
    private val phoneCodeBeans = mutableListOf<PhoneCodeEntity>()
    /**
     * Created in initView. dismiss and showEnterVerifyCodeView both use it, so neither may run
     * before onCreate.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Holds the latest text from the code input. It may be partial until the input reports that it
     * is complete.
     */
    private var verifyCode = ""
    /**
     * Holds the response of the last successful code request. Its key must be sent with the
     * verification, and verifyPhoneCode refuses to call the server while this is null.
     */
    private var verifyEntity: GetPhoneVerifyCodeEntity? = null
    /**
     * The adapter reads this to highlight the matching row, so it must be set before the list
     * binds.
     */
    private lateinit var selectPhoneCodeBean: PhoneCodeEntity
    /**
     * Holds the numeric code that is actually sent to the server. It can differ from
     * selectPhoneCodeBean when the countryCode argument overrides it in initView.
     */
    private var phoneCountryCode = 0

    /**
     * Shown before each request and dismissed in the completion or error callbacks of the request
     * chain.
     */
    private val loadingDialog by lazy { LoadingDialog(context) }

    /**
     * The content view must be set before initView touches any bound view. Bus registration comes
     * last so that events only arrive once the views are ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_phone_number, null, false))
        initView()
        initListener()
        EventBusHelper.register(this)
    }

    /**
     * Sends a profile update that sets the flag to "1" and ignores success, error and completion
     * alike. initView calls it whenever the dialog is skippable.
     */
    private fun doIgnoreVerifyPhone() {
        val map = mutableMapOf<String, String>()
        map["user[doNotShowPhoneVerifyPopup]"] = "1"
        ApiService.api.updateProfile(map).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(
                success = {},
                error = {},
                complete = {}
            )
        )
    }

   private fun initView() {
       tvTitleDe.text = string(R.string.dialog_phone_number_thank)
       ivClose.invisible(!canSkip)
       setCancelable(canSkip)
       if (canSkip) {
           doIgnoreVerifyPhone()
       }
       // Starts from the locale's calling code. A caller-supplied countryCode or a later picker
       // choice can replace it.
       selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()

       phoneCountryCode = selectPhoneCodeBean.code
       tvCode.text = "+${selectPhoneCodeBean.code}"
       phoneCodeBeans.clear()
       phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().getPhoneCodeBeans())
       val adapter = PhoneCodeAdapter()
       // The click position i indexes phoneCodeBeans. Choosing a row hides the list and updates
       // both the label and phoneCountryCode.
       adapter.setOnItemClickListener { _, _, i ->
           selectPhoneCodeBean = phoneCodeBeans[i]
           rvCodeData.visibility = View.INVISIBLE
           tvCode.text = "+${selectPhoneCodeBean.code}"
           phoneCountryCode = selectPhoneCodeBean.code
       }
       adapter.setList(phoneCodeBeans)

       rvCodeData.layoutManager = LinearLayoutManager(context)
       rvCodeData.adapter = adapter

       // 一分钟倒计
       countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
           override fun onTick(millisUntilFinished: Long) {
               tvTry.isEnabled = false
               tvTry.text = string(R.string.dialog_phone_number_try_format, "${millisUntilFinished / 1000}s")
               tvTryPhoneCall.invisible()
           }

           override fun onFinish() {
               tvTry.isEnabled = true
               tvTry.text = string(R.string.label_resend)
               tvTryPhoneCall.visible()
           }
       }

       // This opens directly on the code step with no verifyEntity, so doVerify must go through
       // onVerifyCode. A countryCode of "44" becomes 44. "+44" fails isDigitsOnly and keeps the
       // locale code. The isNotEmpty check is needed because isDigitsOnly accepts "".
       // setSentVerifyText runs after setText so the message includes the number. Hiding
       // tvEditPhone locks the number.
       if (showEnterCodeView) {
           showEnterVerifyCodeView()
           if (countryCode.isNotEmpty() && TextUtils.isDigitsOnly(countryCode)) {
               phoneCountryCode = countryCode.toInt()
               tvCode.text = "+$phoneCountryCode"
           }
           etPhoneNumber.setText(phoneNumber)
           setSentVerifyText()
           tvEditPhone.gone()
       }

       // At font scales of 1.25 or more, the two longest texts shrink to 13sp.
       if (UserManager.getInstance().userSetFontScale >= 1.25f) {
           tvTitleDe.textSize = 13f
           tvTips.textSize = 13f
       }

       // The second, colored part of this text is clickable and requests the code with sendType 2
       // instead of the default 1. The completion callback of sendPhoneCode hides the loading
       // dialog again.
       tvTryPhoneCall.buildSpannableString {
           addText(string(R.string.label_not_receiving_text_message), false)
           addText("\n", false)
           addText(string(R.string.label_marking_phone_call), false) {
               config(color(context, R.color.text_theme), true, false) {
                   loadingDialog.show()
                   sendPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString(), sendType = 2)
               }
           }
       }
   }

    /**
     * Any PhoneCodeEntity posted on the bus while the dialog is registered replaces the selection.
     * It runs on the main thread because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhoneCodeChoice(event: PhoneCodeEntity) {
        selectPhoneCodeBean = event
        tvCode.text = "+${selectPhoneCodeBean.code}"
        phoneCountryCode = selectPhoneCodeBean.code
    }

    private fun initListener() {
        // Every change stores the current input. Once the input reports that it is complete,
        // verification starts automatically, so btnVerify is only a second route into doVerify.
        etVerifyCode.setInputListener { str, complete ->
            verifyCode = str
            btnVerify.isEnabled = complete
            if (complete) {
                tvVerifyError.visible(false)
                doVerify()
            }
        }

        // Treats the keyboard's Done action as a Next tap. Any other action falls through to the
        // default handling.
        etPhoneNumber.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btnNext.performClick() // 触发 btnNext 的点击事件
                return@setOnEditorActionListener true // 表示事件已处理
            }
            return@setOnEditorActionListener false // 继续传递事件
        }

        etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Next is enabled only at 7 or more characters: 6 characters disable it, 7 enable it.
            // The error is hidden when the field is empty or at 7 or more characters, but it stays
            // as it was for lengths 1 to 6.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                rvCodeData.visibility = View.INVISIBLE
                if (s.length < 7) {
                    btnNext.isEnabled = false
                    if (s.isEmpty()) {
                        tvError.visible(false)
                    }
                } else {
                    btnNext.isEnabled = true
                    tvError.visible(false)
                }
                ivPhoneClear.visible(s.isNotEmpty())
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        ivClose.click { showAlertDialog() }

        // The country code label opens a separate route. A choice made there can come back through
        // onPhoneCodeChoice.
        vCode.click {
            go("/common/phoneNumber")
        }

        etPhoneNumber.click {
            rvCodeData.visibility = View.INVISIBLE
        }

        ivPhoneClear.click {
            etPhoneNumber.text.clear()
        }

        btnVerify.click {
            doVerify()
        }

        // If onGetVerifyCode is null, the safe call yields null and the elvis operator falls back
        // to sendPhoneCode. If it is set, invoke returns Unit, which is non-null, so no request is
        // sent here. No loading dialog is shown on this path.
        tvTry.click {
            tvVerifyError.visible(false)
            btnVerify.isEnabled = false
            etVerifyCode.clear()
            onGetVerifyCode?.invoke() ?: sendPhoneCode(
                phoneCountryCode.toString(),
                etPhoneNumber.text.toString()
            )
        }

        // Returns to the number step and hides every element of the code step.
        tvEditPhone.click {
            clPhoneNumber.visible(true)
            clVerifyCode.visible(false)
            etVerifyCode.visible(false)
            tvVerifyError.visible(false)
            tvTryPhoneCall.visible(false)
            tvTitle.text = string(R.string.dialog_phone_number_title_send)
        }
        // The confirmation text is written first, so the code step already names the number being
        // checked.
        btnNext.click {
            setSentVerifyText()
            checkPhone(phoneCountryCode.toString(), etPhoneNumber.text.toString())
        }

        // Acts only in a debuggable build with a fixed test number entered. It then writes a
        // per-user preference, dismisses, and advances the forced-verification step as a real
        // success would. The long press is always consumed.
        btnNext.setOnLongClickListener {
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                etPhoneNumber.text.toString() == "6276666") {
                SharedPreferenceUtil.put("needVerifyPhone_debug${UserManager.getInstance().user?.userId}", 1)
                dismiss()
                if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1) {
                    ForceVerifyManager.getInstance().forceVerifyCompleteStep.value =
                        ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.plus(1)
                }
            }
            return@setOnLongClickListener true
        }

        // The span covers the first occurrence of cu in the combined text. When showEnterCodeView
        // is set, a click opens feedback with the email pre-filled.
        val cu = string(R.string.contact_us_lowercase)
        val spname = SpannableString(string(R.string.dialog_no_receive_code_verify_tips) + "\n" + cu)

        val start: Int = spname.toString().indexOf(cu)
        spname.setSpan(
            object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
                    ds.isUnderlineText = true
                }

                override fun onClick(widget: View) {
                    if (showEnterCodeView) {
                        go("/setting/feedback") {
                            withString("key_feedback_email", email)
                            withBoolean("key_need_input_email", true)
                        }
                    } else {
                        go("/setting/feedback")
                    }
                }
            },
            start,
            start + cu.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        contactUs.text = spname
        contactUs.movementMethod = LinkMovementMethod.getInstance()
        // A highlight color of 0 stops the tapped link from showing a colored background.
        contactUs.highlightColor = 0 }

    /**
     * Fills the template's placeholder with the label text plus the number, for example "+44
     * 7123456", and then appends the second sentence.
     */
    private fun setSentVerifyText() {
        var verifyText = string(R.string.dialog_phone_number_title_send_1)
        verifyText = String.format(verifyText, "${tvCode.text} ${etPhoneNumber.text}")
        verifyText = "$verifyText ${string(R.string.dialog_phone_number_title_send_2)}"
        tvSentVerify.text = verifyText
    }

    /**
     * A caller-driven code step uses the callback. Otherwise the code is checked against the
     * server together with verifyEntity's key.
     */
    private fun doVerify() {
        if (showEnterCodeView) {
            onVerifyCode?.invoke(verifyCode)
        } else {
            //验证验证码
            verifyPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString(), verifyCode)
        }
    }


    /**
     * A blank number shows the required-field error without a request. On success the loading
     * dialog stays up through sendPhoneCode, whose completion dismisses it. On error Next is
     * disabled until the text changes again and reaches 7 or more characters.
     */
    private fun checkPhone(countryCode: String, phoneNumber: String) {
        if (phoneNumber.isBlank()) {
            tvError.text = string(R.string.tips_item_is_requested, "\"" + string(R.string.dialog_phone_number_hint) + "\"")
            tvError.visible()
            return
        }
        tvError.visible(false)
        loadingDialog.show()
        ApiService.api.checkPhone(countryCode, phoneNumber).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(
                success = {
                    etVerifyCode.clear()
                    sendPhoneCode(countryCode, phoneNumber)
                },
                error = {
                    tvError.visible()
                    tvError.text = it.message
                    btnNext.isEnabled = false
                    loadingDialog.dismiss()
                },
                complete = {}
            )
        )
    }


    /**
     * Without a key from an earlier code request, this only clears the input and shows no message.
     * On success it updates and saves the user's flags, dismisses, advances the forced step if
     * verification is mandatory, posts VerifyPhoneEvent, and runs onDismiss.
     */
    private fun verifyPhoneCode(countryCode: String, phoneNumber: String, verifyCode: String) {
        if (verifyEntity == null) {
            verifyPhoneCodeFailed()
            return
        }
        loadingDialog.show()
        ApiService.api.verifyPhoneWithVerifyCode(countryCode, phoneNumber, verifyCode, verifyEntity!!.key)
            .compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(
                success = {
                    UserManager.getInstance().user?.needVerifyPhone = 0
                    UserManager.getInstance().user?.phoneVerified = 1
                    UserManager.getInstance().saveUser()
                    dismiss()
                    if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1) {
                        // If the step's value is null, the safe call keeps it null instead of
                        // starting at 1.
                        ForceVerifyManager.getInstance().forceVerifyCompleteStep.value =
                            ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.plus(1)
                    }
                    EventBusHelper.post(VerifyPhoneEvent())
                    this.onDismiss?.invoke()
                },
                error = {
                    verifyPhoneCodeFailed(it.message)
                }, complete = {
                    loadingDialog.dismiss()
                }
            )
        )
    }

    /**
     * A null message only clears the input, so any earlier error text stays as it was.
     */
    private fun verifyPhoneCodeFailed(errorMsg: String? = null) {
        errorMsg?.let {
            tvVerifyError.text = errorMsg
            tvVerifyError.visible()
        }
        etVerifyCode.clear()
    }

    /**
     * On success this switches to the code step and stores the returned key. Errors are written to
     * tvError.
     */
    internal fun sendPhoneCode(countryCode: String, phoneNumber: String, sendType: Int = 1) {
        ApiService.api.getPhoneVerifyCode(countryCode, phoneNumber, sendType).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(
                success = {
                    showEnterVerifyCodeView(it)
                },
                error = {
                    tvError.text = it.message
                    tvError.visible()
                },
                complete = {
                    loadingDialog.dismiss()
                }
            )
        )
    }

    /**
     * Public, so callers can switch steps directly. A null entity keeps the previously stored key.
     * Each call starts the countdown again.
     */
    fun showEnterVerifyCodeView(phoneVerifyCodeEntity: GetPhoneVerifyCodeEntity? = null) {
        clPhoneNumber.visible(false)
        clVerifyCode.visible(true)
        etVerifyCode.visible(true)
        tvTitle.text = string(R.string.dialog_phone_number_title_verify)
        etVerifyCode.requestEditeFocus()
        phoneVerifyCodeEntity?.let {
            verifyEntity = it
        }
        countDownTimer.start()
    }

    /**
     * Every exit goes through here, so the timer and the bus subscription are released before the
     * window closes.
     */
    override fun dismiss() {
        countDownTimer.cancel()
        EventBusHelper.unregister(this)
        super.dismiss()
    }

    /**
     * On the code step, close acts as "back to the number step". On the number step, typed text
     * triggers an exit confirmation, and an empty field dismisses at once.
     */
    private fun showAlertDialog() {
        if (clVerifyCode.visibility == View.VISIBLE) {
            clPhoneNumber.visible()
            etVerifyCode.visible(false)
            clVerifyCode.visible(false)
            tvVerifyError.visible(false)
            tvTryPhoneCall.visible(false)
            tvTitle.text = string(R.string.dialog_phone_number_title_send)
            return
        }
        if (etPhoneNumber.text.isNotEmpty()) {
            val content = string(R.string.label_quite_photo_verify_content)
            val confirm = string(R.string.label_exit)
            val cancel = string(R.string.label_no_continue)
            val title = string(R.string.label_quite_photo_verify_title)
            CustomAlertDialog(
                context = context, title = title,
                content = content,
                rightText = cancel,
                leftText = confirm,
                rightAction = {},
                leftAction = {
                    dismiss()
                }).show()
        } else {
            dismiss()
        }
    }

    /**
     * When the dialog is not skippable, the back key does nothing.
     */
    override fun onBackPressed() {
        if(canSkip) {
            showAlertDialog()
        }
    }

    /**
     * Shows each calling code with its English name and marks the row whose code equals the
     * current selection.
     */
    private inner class PhoneCodeAdapter :
        BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(R.layout.item_phone_code) {
        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            holder.setText(R.id.tvCode, item.code.toString())
            holder.setText(R.id.tvEN, item.en)
            holder.getView<ConstraintLayout>(R.id.clRoot).isSelected =
                item.code == selectPhoneCodeBean.code
        }
    }

}
