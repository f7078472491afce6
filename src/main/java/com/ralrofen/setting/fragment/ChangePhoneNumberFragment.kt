/*
 * Runs a two-panel flow for adding or changing the user's phone number: a phone-entry panel
 * (clPhoneNumber) and a code-entry panel (clVerifyCode). Pressing Next checks that the number
 * differs from the stored one, calls checkPhone, and on success sendPhoneCode requests a code; its
 * response is kept in verifyEntity and the code panel opens with a 60-second resend countdown.
 * When the VerificationView reports a full code, verifyPhoneCode submits it with verifyEntity.key,
 * updates the cached user, and resets to the phone panel. The country code lives in
 * selectPhoneCodeBean and phoneCountryCode, set from the locale, the in-page list or a
 * PhoneCodeEntity EventBus event.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.VerificationView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.closeInputMethod
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Router path under which this fragment is registered for navigation.
 */
@Route(path = "/setting/setting_phone_number")
class ChangePhoneNumberFragment : BaseSettingFragment() {
    private val vCode by bind<View>(R.id.vCode)
    private val tvCode by bind<TextView>(R.id.tvCode)
    private val rvCodeData by bind<RecyclerView>(R.id.rvCodeData)
    private val etPhoneNumber by bind<EditText>(R.id.etPhoneNumber)
    private val btnNext by bind<TextView>(R.id.btnNext)
    private val currentPhone by bind<TextView>(R.id.current_phone)
    private val selectPhone by bind<ImageView>(R.id.select_phone)
    private val ivPhoneClear by bind<ImageView>(R.id.ivPhoneClear)
    private val clVerifyCode by bind<ConstraintLayout>(R.id.clVerifyCode)
    private val clPhoneNumber by bind<ConstraintLayout>(R.id.clPhoneNumber)
    private val tvError by bind<TextView>(R.id.tvError)
    private val tvTry by bind<TextView>(R.id.tvTry)
    private val tvSentVerify by bind<TextView>(R.id.tvSentVerify)
    private val contactUs by bind<TextView>(R.id.contact_us)
    private val tvTitleDe by bind<TextView>(R.id.tvTitleDe)
    private val tvVerifyError by bind<TextView>(R.id.tvVerifyError)
    private val btnVerify by bind<Button>(R.id.btnVerify)
    private val tvEditPhone by bind<TextView>(R.id.tvEditPhone)
    private val tvPhoneTitle by bind<TextView>(R.id.phone_title)
    private val etVerifyCode by bind<VerificationView>(R.id.et_verify_code)
    private val alreadyCertified by bind<Group>(R.id.already_certified)
    private val noVerifiedTitle by bind<TextView>(R.id.no_verified_phone_number)
    private val tvTryPhoneCall by bind<TextView>(R.id.tvTryPhoneCall)
    /**
     * Backing list for PhoneCodeAdapter; list click positions index straight into it, so it must
     * stay the same list passed to setList.
     */
    private val phoneCodeBeans = ArrayList<PhoneCodeEntity>()
    /**
     * Set first by showPhoneNumber during initView and read by PhoneCodeAdapter.convert to
     * highlight the selected row.
     */
    private lateinit var selectPhoneCodeBean: PhoneCodeEntity
    private var countDownTimer: CountDownTimer? = null
    /**
     * Numeric country code sent, as a string, to every phone API call in this fragment.
     */
    private var phoneCountryCode = 0
    /**
     * Response of the last successful code request; its key must accompany the code in
     * verifyPhoneWithVerifyCode, and while it is null verification fails without a request.
     */
    private var verifyEntity: GetPhoneVerifyCodeEntity? = null
    private var verifyCode: String = ""
    /**
     * Either "+<stored country>" followed by two spaces, or empty; it prefixes the masked current
     * number and is part of the same-number check on Next.
     */
    private var currentPhoneCountry = ""
    override fun getLayoutResId() = R.layout.frg_setting_change_phone_number

    override fun getTitle(): String {
        return string(com.ralrofen.common.R.string.setting_title_change_phone_number)
    }

    override fun getDone() = ""

    override fun clickBarDone() {

    }

    /**
     * Resets the selection to the locale's code, fills the country list and wires both list
     * selection and automatic code submission.
     */
    private fun initCodeList() {
        selectPhoneCodeBean = PhoneCodeUtils.getInstance().localePhoneCodeBean
        phoneCountryCode = selectPhoneCodeBean.code
        tvCode.text = "+ ${selectPhoneCodeBean.code}"
        phoneCodeBeans.clear()
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().phoneCodeBeans)
        val adapter = PhoneCodeAdapter()
        // Picking a row updates the displayed and sent code, then hides the list.
        adapter.setOnItemClickListener { _, _, position ->
            selectPhoneCodeBean = phoneCodeBeans[position]
            rvCodeData.visibility = View.GONE
            tvCode.text = "+ ${phoneCodeBeans[position].code}"
            phoneCountryCode = phoneCodeBeans[position].code
        }
        adapter.setList(phoneCodeBeans)
        rvCodeData.layoutManager = LinearLayoutManager(activity)
        rvCodeData.adapter = adapter
        // Submission is automatic: as soon as the view reports canSubmit the code is verified,
        // with btnVerify only mirroring that state.
        etVerifyCode.setInputListener { text, canSubmit ->
            verifyCode = text
            btnVerify.isEnabled = canSubmit
            if (canSubmit) {
                tvVerifyError.visible(false);
                verifyPhoneCode(
                    phoneCountryCode.toString(),
                    etPhoneNumber.text.toString(),
                    verifyCode
                )
            }
        }
    }

    /**
     * Registers for EventBus before anything else so country selections posted as PhoneCodeEntity
     * events reach onPhoneCodeChoice; showPhoneNumber must run before initCodeList wires the list.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        showPhoneNumber()
        // Ticks every second for 60 seconds; the label uses integer division, so 42300 ms left
        // shows "42s". While running, resend is disabled and the call option is hidden; onFinish
        // restores both.
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvTry.isEnabled = false
                tvTry.text =
                    string(com.ralrofen.common.R.string.dialog_phone_number_try_format,
                        "${millisUntilFinished / 1000}s")
                tvTryPhoneCall.invisible()
            }

            override fun onFinish() {
                tvTry.isEnabled = true
                tvTry.text = string(com.ralrofen.common.R.string.label_resend)
                tvTryPhoneCall.visible()
            }
        }

        // Builds a two-line prompt whose second line is tappable and asks for the code by phone
        // call.
        tvTryPhoneCall.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_not_receiving_text_message), false)
            addText("\n", false)
            addText(string(com.ralrofen.common.R.string.label_marking_phone_call), false) {
                config(color(com.ralrofen.common.R.color.text_theme), true, false) {
                    resendPhoneCodeByCall()
                }
            }
        }
        initCodeList()
        initClick()
    }

    /**
     * Returns the screen to the phone-entry panel, shows either the masked current number or the
     * add-number title, then resets the country to the locale and empties the input, which leaves
     * Next disabled.
     */
    fun showPhoneNumber() {
        clPhoneNumber.visible(true)
        clVerifyCode.visible(false)
        etVerifyCode.gone()
        if (UserManager.getInstance().user!!.phoneVerified() && UserManager.getInstance().user!!.phone?.isNotEmpty()!!) {
            alreadyCertified.visible()
            noVerifiedTitle.gone()
            currentPhoneCountry = if (UserManager.getInstance().user!!.phoneCountry?.isNotEmpty()!!){
                "+${UserManager.getInstance().user!!.phoneCountry}  "
            }else{
                ""
            }
            tvPhoneTitle.text =
                string(com.ralrofen.setting.R.string.label_new_phone_number)
            currentPhone.buildSpannableString {
                var str = UserManager.getInstance().user!!.phone!!
                //手机号码不能太短，否则直接明文显示
                if (str.length >= 6) {
                    val starCount = str.length - 5
                    var starStr = ""
                    for (i in 0 until starCount) {
                        starStr = "${starStr}*"
                    }
                    val stringBuilder: StringBuilder = StringBuilder(str)
                    stringBuilder.replace(1, str.length - 4, starStr)
                    str = stringBuilder.toString()
                }

                // Shown with the country prefix, e.g. "+86  1******5678".
                addText("$currentPhoneCountry$str", true) {
                    config(
                        currentPhone.context.getColor(com.ralrofen.common.R.color.color_888888),
                        false,
                        font = com.ralrofen.libs.R.font.mm_hind_medium
                    ) {}
                }
            }
            currentPhone.textSize = 14f
        } else {
            tvPhoneTitle.text =
                string(com.ralrofen.setting.R.string.label_add_phone_number)
            alreadyCertified.gone()
            noVerifiedTitle.visible()
        }
        // Resets the country every time so a selection made before a successful change does not
        // carry over.
        selectPhoneCodeBean = PhoneCodeUtils.getInstance().localePhoneCodeBean
        phoneCountryCode = selectPhoneCodeBean.code
        tvCode.text = "+${selectPhoneCodeBean.code}"
        btnNext.isEnabled = false
        etPhoneNumber.setText("")
    }

    private fun initClick() {
        // Opens the full country-code picker page; onPhoneCodeChoice handles any PhoneCodeEntity
        // event posted back.
        vCode.click {
            go("/common/phoneNumber")
        }

        // Goes back to the phone panel without clearing the typed number or cancelling the
        // countdown.
        tvEditPhone.click {
            clPhoneNumber.visible(true)
            clVerifyCode.visible(false)
            tvVerifyError.visible(false)
            settingViewModel.title.value =
                string(com.ralrofen.common.R.string.setting_title_change_phone_number)
        }

        // The keyboard's Done action runs the same checks as tapping Next.
        etPhoneNumber.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                btnNext.performClick()
                true
            } else {
                false
            }
        }
        etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Any edit hides the country list and the error; Next is enabled only for non-empty
            // text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                rvCodeData.visibility = View.INVISIBLE
                if (s.isEmpty()) {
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
        ivPhoneClear.click {
            etPhoneNumber.text.clear()
        }
        // Compares "+<stored country>  <stored phone>" with "+<selected code>  <typed number>";
        // e.g. stored 86 and 13812345678 against 86 plus the same digits matches, so the tip is
        // shown and no request is made.
        btnNext.click {
            if ("$currentPhoneCountry${UserManager.getInstance().user!!.phone}" == "+${phoneCountryCode}  ${etPhoneNumber.text}") {
                tvError.text = string(com.ralrofen.common.R.string.change_same_phone_num_tip)
                tvError.visible()
                return@click
            }
            setSentVerifyText()
            checkPhone(phoneCountryCode.toString(), etPhoneNumber.text.toString())
        }
        // Requests a fresh SMS code and clears the partly typed code so a stale one cannot
        // auto-submit.
        tvTry.click {
            tvVerifyError.gone()
            btnVerify.setEnabled(false)
            sendPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString())
            etVerifyCode.clear()
        }
        // The span covers only the leading contact text; LinkMovementMethod lets spans in the text
        // react to taps, and the transparent highlight hides the tap flash.
        val contactUsStr = string(com.ralrofen.common.R.string.contact_us_lowercase)
        val tips = "$contactUsStr ${string(com.ralrofen.common.R.string.dialog_no_receive_code_tips)}"
        val spannableString = SpannableString(tips)
        spannableString.setSpan(
            ContactUsSpan(),
            0,
            contactUsStr.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        contactUs.text = spannableString
        contactUs.movementMethod = LinkMovementMethod.getInstance()
        contactUs.highlightColor = Color.TRANSPARENT
    }

    /**
     * Fills the first template with "<shown code> <typed number>" and appends the second sentence.
     */
    private fun setSentVerifyText() {
        val str = string(com.ralrofen.common.R.string.dialog_phone_number_title_send_1)
        tvSentVerify.text =
            "${String.format(str, "${tvCode.text} ${etPhoneNumber.text}")} ${
                string(com.ralrofen.common.R.string.dialog_phone_number_title_send_2)
            }"
    }

    /**
     * playCallFlag is 1 for SMS and 2 when resendPhoneCodeByCall asks for a call. Success opens
     * the code panel; errors appear in tvError, which sits in the phone panel, and loading is
     * always dismissed here.
     */
    private fun sendPhoneCode(
        code: String,
        phone: String,
        playCallFlag: Int = 1
    ) {
        ApiService.api.getPhoneVerifyCode(code, phone, playCallFlag)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<GetPhoneVerifyCodeEntity>(doOnSuccess = {
                showEnterVerifyCodeView(it)
            }, doOnError = {
                tvError.text = it.message
                tvError.visible()

            }, doFinally = {
                dismissLoading()
            }))
    }

    /**
     * Delivered on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhoneCodeChoice(event: PhoneCodeEntity) {
        selectPhoneCodeBean = event
        tvCode.text = "+${event.code}"
        phoneCountryCode = selectPhoneCodeBean.code
    }

    /**
     * Rejects blank or whitespace-only numbers with a required-field message that quotes the input
     * hint. The loading shown here stays up through sendPhoneCode, whose doFinally hides it on
     * success; on error it is hidden here and Next stays disabled until the text changes.
     */
    private fun checkPhone(
        code: String,
        phone: String
    ) {
        if (phone.isBlank()) {
            tvError.text = string(
                com.ralrofen.common.R.string.tips_item_is_requested,
                "\"" + string(com.ralrofen.common.R.string.dialog_phone_number_hint) + "\""
            )
            tvError.visible()
            return
        }
        tvError.visible(false)
        showLoading()
        ApiService.api.checkPhone(code, phone)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(doOnSuccess = {
                etVerifyCode.clear()
                sendPhoneCode(code, phone)
            }, doOnError = {
                tvError.visible()
                tvError.text = it.message
                btnNext.isEnabled = false
                dismissLoading()
            }, doFinally = {
            }))
    }

    /**
     * Switches panels and focuses the code input; a null entity keeps the previous verifyEntity.
     * Starting the timer begins the 60-second resend countdown.
     */
    private fun showEnterVerifyCodeView(entity: GetPhoneVerifyCodeEntity? = null) {
        clPhoneNumber.visible(false)
        clVerifyCode.visible(true)
        settingViewModel.title.value =
            string(com.ralrofen.common.R.string.setting_title_change_phone_number)
        etVerifyCode.visible()
        etVerifyCode.requestEditeFocus()
        if (entity != null) {
            verifyEntity = entity
        }
        countDownTimer?.start()
    }

    /**
     * The local copy lets the nullable property be smart-cast for the key access.
     */
    private fun verifyPhoneCode(code: String, phone: String, verifyCode: String) {
        val verifyEntity = verifyEntity
        if (verifyEntity == null) {
            verifyPhoneCodeFailed()
            return
        }
        showLoading()
        ApiService.api
            .verifyPhoneWithVerifyCode(code, phone, verifyCode, verifyEntity.key)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(doOnSuccess = {
                UserManager.getInstance().user?.needVerifyPhone = 0
                UserManager.getInstance().user?.phoneVerified = 1
                UserManager.getInstance().user?.phone = phone
                UserManager.getInstance().user?.phoneCountry = code
                UserManager.getInstance().saveUser()
                showPhoneNumber()
                //如果有强制验证，则强制验证的第一步进行一次+1
                if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1) {
                    // Advances the forced-verification step by one; a null step value stays null.
                    ForceVerifyManager.getInstance().forceVerifyCompleteStep.value =
                        ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.plus(1)
                }
                ToastUtils.textToast(
                    string(com.ralrofen.common.R.string.successfully_phone).uppercase(),
                    type = ToastUtils.TOAST_LEVEL_SUCCESS
                )
            }, doOnError = {
                verifyPhoneCodeFailed(it.message)
            }, doFinally = {
                dismissLoading()
            }))
    }

    /**
     * Clears the entered code so the user can retype; a message is shown only when one is given.
     */
    private fun verifyPhoneCodeFailed(errorMsg: String? = null) {
        if (errorMsg != null) {
            tvVerifyError.text = errorMsg
            tvVerifyError.visible()
        }
        etVerifyCode.clear()
    }

    /**
     * Set once the user confirms exit in the dialog, so the re-dispatched back press passes the
     * check below.
     */
    private var backFlag = false
    /**
     * Returns true only on the phone panel when the input is empty or exit was confirmed;
     * otherwise it shows the dialog or steps back from the code panel and returns false.
     */
    override fun onBack(): Boolean {
        if (clVerifyCode.visibility == View.GONE && clPhoneNumber.visibility == View.VISIBLE) {
            if (!backFlag && etPhoneNumber.text.isNotEmpty()) {
                // The exit action is wired to onCancel: it sets backFlag and dispatches back
                // again.
                CustomAlertDialog(context = requireContext(),
                    title = getString(com.ralrofen.common.R.string.label_quite_verify_title),
                    message = getString(com.ralrofen.common.R.string.label_quite_verify_content),
                    okStr = getString(com.ralrofen.common.R.string.label_cancel),
                    noStr = getString(com.ralrofen.common.R.string.label_exit),
                    onCancel = {
                        backFlag = true
                        activity?.onBackPressed()
                    }).show()
            }
            if (backFlag || etPhoneNumber.text.isEmpty()) {
                return true
            }
        } else {
            // From the code panel, back returns to the phone panel, hides the keyboard and stops
            // the countdown.
            clPhoneNumber.visible(true)
            clVerifyCode.visible(false)
            etVerifyCode.gone()
            requireActivity().closeInputMethod()
            settingViewModel.title.value =
                string(com.ralrofen.common.R.string.setting_title_change_phone_number)
            countDownTimer?.cancel()
        }
        return false
    }

    /**
     * Binds each country row and marks it selected when its code equals the current selection's
     * code, so rows sharing a code are all highlighted.
     */
    private inner class PhoneCodeAdapter :
        BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.item_phone_code) {
        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            holder.setText(com.ralrofen.common.R.id.tvCode, item.code.toString())
            holder.setText(com.ralrofen.common.R.id.tvEN, item.en)
            val constraint: ConstraintLayout = holder.getView(com.ralrofen.common.R.id.clRoot)
            constraint.isSelected = item.code == selectPhoneCodeBean.code
        }
    }

    /**
     * 通过电话重发短信验证码
     */
    fun resendPhoneCodeByCall() {
        // Shows loading here because sendPhoneCode only dismisses it; flag 2 requests the code by
        // call.
        showLoading()
        sendPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString(), 2);
    }

    /**
     * Cancels the countdown so its ticks no longer touch views after they are destroyed.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
    }
}
