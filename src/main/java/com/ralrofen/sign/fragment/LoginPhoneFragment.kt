/*
 * Collects a dialing code and a phone number and asks the server to text a sign-in code to it. On
 * success it writes the code, the number and the returned key into the activity-scoped
 * LoginWithPhoneViewModel and sets its step to 2, which the host reacts to. The dialing code
 * starts from the device locale. A value already in the shared model overrides it, and a
 * PhoneCodeEntity arriving over EventBus from the picker page changes it again. The fragment
 * registers with EventBus in initView and unregisters in onDestroyView, so picker events reach it
 * only while its view exists.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.LoginWithPhoneViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Phone sign-in, step 1: the country code and phone number of the account. The server texts a
 * code to it; the number and the code's key go to step 2 (LoginVerifyPhoneFragment).
 */
class LoginPhoneFragment : BaseFragment() {

    private val tvCode: TextView by bind(R.id.tvCode)
    private val etPhoneNumber: EditText by bind(R.id.etPhoneNumber)
    private val tvError: TextView by bind(R.id.tvError)
    private val btnNext: Button by bind(R.id.next)

    /**
     * Scoped to the activity, so the values outlive this page being replaced and step 2 can read
     * what this page stored.
     */
    private val loginWithPhoneViewModel by activityViewModels<LoginWithPhoneViewModel>()

    /** The dialing code picked; the device's country until the user picks another. */
    private var countryCode = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean().code.toString()

    override fun getLayoutResId(): Int = R.layout.frg_login_phone

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // Coming back to step 1 restores the code and number entered before, instead of the locale
        // default.
        loginWithPhoneViewModel.countryCode.value?.let { countryCode = it }
        tvCode.text = "+$countryCode"
        etPhoneNumber.setText(loginWithPhoneViewModel.phoneNumber.value.orEmpty())
        // The button is enabled only from MIN_PHONE_LENGTH characters on: 5 digits leave it off
        // and 6 turn it on. The same check runs again on every edit below.
        btnNext.isEnabled = etPhoneNumber.text.length >= MIN_PHONE_LENGTH

        tvCode.click { go("/common/phoneNumber") }
        etPhoneNumber.doAfterTextChanged {
            // Any earlier server error is hidden as soon as the number is edited.
            tvError.visible(false)
            btnNext.isEnabled = (it?.length ?: 0) >= MIN_PHONE_LENGTH
        }
        // The keyboard's Done key acts as the button only while the button is enabled. Returning
        // false otherwise lets the system handle the action.
        etPhoneNumber.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && btnNext.isEnabled) {
                btnNext.performClick()
                true
            } else {
                false
            }
        }
        btnNext.click {
            hiddenInputMethod()
            // Sends the code currently held, which the picker event may have changed, with the
            // trimmed number.
            sendPhoneCode(countryCode, etPhoneNumber.text.toString().trim())
        }
    }

    /** The code picked on "/common/phoneNumber". */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhoneCodeChoice(event: PhoneCodeEntity) {
        countryCode = event.code.toString()
        tvCode.text = "+$countryCode"
    }

    private fun sendPhoneCode(countryCode: String, phoneNumber: String) {
        showLoading()
        // Loading is shown before the call and dismissed in complete. The shared model is written
        // only on success, so a failed request stays on this page with the server message in
        // tvError.
        ApiService.api.getPhoneCodeNoLogin(countryCode, phoneNumber)
            .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<GetPhoneVerifyCodeEntity>(
                success = {
                    loginWithPhoneViewModel.countryCode.value = countryCode
                    loginWithPhoneViewModel.phoneNumber.value = phoneNumber
                    loginWithPhoneViewModel.verifyKey.value = it.key
                    loginWithPhoneViewModel.verifyStep.value = 2
                },
                error = { it: ApiException ->
                    tvError.text = it.message
                    tvError.visible()
                },
                complete = {
                    dismissLoading()
                }
            ))
    }

    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        super.onDestroyView()
    }

    companion object {
        private const val MIN_PHONE_LENGTH = 6
    }
}
