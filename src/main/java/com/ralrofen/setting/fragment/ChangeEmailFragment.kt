/*
 * Lets the signed-in user replace their account email from the settings screen. Text watchers on
 * the new-email, confirm-email and password fields update inline error labels and then call
 * checkData, which enables Done only when all three fields have text and no error label is
 * visible. Tapping Done runs checkEmail, then a chain of requests: checkEmailNet, confirmPwd, and
 * getVerifyEmailCode, which stores verifyKey and opens the code dialog. Submitting the code calls
 * changeEmail, which on success removes the remembered login email and signs the user out. The
 * loading indicator shown in checkEmailNet stays up through the chain until a failure or the code
 * request finishes.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.dialog.VerifyEmailDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.int__4
import com.ralrofen.libs.extend.removeSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

/**
 * Registers the fragment under this ARouter path so it can be opened by path rather than by class.
 */
@Route(path = "/setting/setting_change_email")
class ChangeEmailFragment : BaseSettingFragment() {
    /**
     * Filled once in initView from the logged-in user; it stays empty if there is no user.
     */
    private val currentEmail: TextView by bind(R.id.current_email)
    internal val newEmail: EditText by bind(R.id.et_new_email)
    private val confirmEmail: EditText by bind(R.id.et_confirm_email)
    private val password: EditText by bind(R.id.et_password)
    private val forget: TextView by bind(R.id.forget)

    private val ivClearNewEmail: ImageView by bind(R.id.iv_clear_new_email)
    private val ivClearConfirmEmail: ImageView by bind(R.id.iv_clear_confirm_email)
    private val ivSee: ImageView by bind(R.id.iv_see_password)
    /**
     * The visibility of the three tvInvalid labels doubles as the error state: checkData treats
     * any visible label as blocking Done.
     */
    private val tvInvalidNewEmail: TextView by bind(R.id.tv_invalid_new_email)
    private val tvInvalidConfirmEmail: TextView by bind(R.id.tv_invalid_confirm_email)
    private val tvInvalidPassword: TextView by bind(R.id.tv_invalid_password)
    private val ivClearPwd by bind<ImageView>(R.id.iv_clear_pwd)

    private val selectEmail: ImageView by bind(R.id.select_email)

    /**
     * The key returned by getEmailVerifyCode. It is sent with the entered code in changeEmail and
     * is overwritten by every resend, so the latest key is always used.
     */
    private var verifyKey = ""
    /**
     * Replaced each time showVerifyDlg runs.
     */
    var verifyEmailDialog: VerifyEmailDialog? = null

    override fun getTitle(): String {
        return string(com.ralrofen.common.R.string.setting_title_change_email)
    }

    override fun getDone(): String {
        return "SAVE"
    }

    override fun getLayoutResId(): Int {
        return R.layout.frg_setting_change_email
    }

    override fun initView(root: View) {
        // Rejects whitespace-only input
        val filter = InputFilter { source, start, end, dest, dstart, dend -> if (source!!.isBlank()) "" else null }

        val loginUser = UserManager.getInstance().user

        currentEmail.text = loginUser?.email
        forget.click { }
        newEmail.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        newEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                var value = s?.toString() ?: ""
                value = value.removeSpace()
                // Checks run in order (empty, bad format, same as current, mismatch with confirm),
                // so only the first failing message is shown.
                if (value.isEmpty()) {
                    tvInvalidNewEmail.visible()
                    tvInvalidNewEmail.text = string(com.ralrofen.common.R.string.tip_check_required)
                } else if (isInValidEmail(value)) {
                    tvInvalidNewEmail.visible()
                    tvInvalidNewEmail.text = string(com.ralrofen.common.R.string.tip_check_new_email_invalid)
                } else {
                    val loginUser = UserManager.getInstance().user
                    // This comparison is exact and case-sensitive; checkEmail repeats the
                    // same-as-current check ignoring case.
                    if (value == loginUser?.email) {
                        tvInvalidNewEmail.visible()
                        tvInvalidNewEmail.text =
                            string(R.string.tip_check_new_email_same_original)
                    } else {
                        if (confirmEmail.text.toString()
                                .isNotEmpty() && (confirmEmail.text.toString() != value)
                        ) {
                            tvInvalidNewEmail.gone()
                            tvInvalidConfirmEmail.visible()
                            tvInvalidConfirmEmail.text =
                                string(R.string.email_address_does_not_match)
                        } else {
                            tvInvalidNewEmail.gone()
                            // The confirm label is hidden only when confirm has text, so its
                            // "required" message stays while that field is empty.
                            if (confirmEmail.text.toString().isNotEmpty()) tvInvalidConfirmEmail.gone()
                        }
                    }
                }
                ivClearNewEmail.visible(value.isNotEmpty())
                // Must run after the labels are updated, because checkData reads their visibility.
                checkData()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Assigning the array replaces any filters the EditText already had.
        newEmail.filters = arrayOf(filter)
        confirmEmail.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        confirmEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                var value = s?.toString() ?: ""
                value = value.removeSpace()
                if (value.isEmpty()) {
                    tvInvalidConfirmEmail.text = string(com.ralrofen.common.R.string.tip_check_required)
                    tvInvalidConfirmEmail.visible()
                } else if (value != newEmail.text.toString() && newEmail.text.toString()
                        .isNotEmpty()
                ) {
                    tvInvalidConfirmEmail.text =
                        string(R.string.email_address_does_not_match)
                    tvInvalidConfirmEmail.visible()
                } else {
                    val loginUser = UserManager.getInstance().user
                    // Case-sensitive like the matching check on the new email.
                    if (value == loginUser?.email) {
                        tvInvalidConfirmEmail.visible()
                        tvInvalidConfirmEmail.text =
                            string(R.string.tip_check_new_email_same_original)
                    } else {
                        tvInvalidConfirmEmail.visible(false)
                    }
                }


                ivClearConfirmEmail.visible(value.isNotEmpty())

                checkData()

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        confirmEmail.filters = arrayOf(filter)

        password.transformationMethod = PasswordTransformationMethod.getInstance()
        // passwordLimit comes from the register_password_limit resource and caps typing through
        // LengthFilter; isValidPasswordLength separately enforces its own limit of 30.
        val passwordLimit = password.int__4(com.ralrofen.common.R.integer.register_password_limit)
        password.filters = arrayOf(filter, InputFilter.LengthFilter(passwordLimit))
        password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString()?.removeSpace()
                // The label shows when the password is empty or under 6 characters. For example,
                // "abc" has length 3, so it is visible with tips_password_less.
                tvInvalidPassword.visible(value.isNullOrEmpty() || value.length < 6)
                if (value.isNullOrEmpty()) {
                    tvInvalidPassword.text = string(com.ralrofen.common.R.string.tip_check_required)
                } else if (value.length < 6) {
                    tvInvalidPassword.text = string(com.ralrofen.common.R.string.tips_password_less)
                }
                checkData()
                // The clear and show-password icons appear only while the password has text.
                ivClearPwd.visible(!value.isNullOrEmpty())
                ivSee.visible(!value.isNullOrEmpty())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        ivSee.click {
            // The selected state means plain text is shown; each tap flips between the hidden and
            // visible transformations.
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                password.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                password.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val text = password.text.toString()
            // Moves the cursor to the end after the transformation is swapped, so further typing
            // continues after the existing text.
            if (!TextUtils.isEmpty(text)) {
                password.setSelection(text.length)
            }
        }
        ivClearNewEmail.click { newEmail.text.clear() }
        ivClearConfirmEmail.click { confirmEmail.text.clear() }
        ivClearPwd.click { password.text.clear() }
        // The icon appears only when emailVerified() returns true; a null user hides it.
        selectEmail.visible(UserManager.getInstance().user?.emailVerified() == true)

    }

    override fun clickBarDone() {
        hiddenInputMethod()
        if (checkEmail()) {
            // Sends the field text as typed; changeEmail and getVerifyEmailCode send it after
            // removeSpace.
            checkEmailNet(newEmail.text.toString())
        }
    }

    private fun checkEmailNet(email: String) {
        // This loading indicator is not dismissed on success. It is closed by a failure in this
        // call or in confirmPwd, or by the complete callback of getVerifyEmailCode.
        showLoading()
        ApiService.getApi().checkEmail(email)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, success = {
                confirmPwd()
            }, failure = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }))

    }

    /**
     * Sends the cleaned new email and password with the dialog code and key, with withLoading
     * attached. On success it shows a success toast, removes "key_last_login_email" and calls
     * signOut(true); on failure it runs changeFail, which showVerifyDlg passes as an empty lambda.
     */
    private fun changeEmail(verifyCode: String, key: String, changeFail: () -> Unit) {
        ApiService.getApi().changeEmail(
            newEmail.text.toString().removeSpace(),
            password.text.toString().removeSpace(),
            verifyCode, key
        ).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                ToastUtils.textToast(
                    string(com.ralrofen.common.R.string.label_email_change_success),
                    level = ToastUtils.TOAST_LEVEL_SUCCESS
                )
                SharedPreferenceUtil.remove("key_last_login_email")
                UserManager.getInstance().signOut(true)
            }, failure = {
                changeFail()
            }))
    }

    private fun checkEmail(): Boolean {
        var newEmail = newEmail.text.toString()
        var confirmEmail = confirmEmail.text.toString()
        var password = password.text.toString()
        newEmail = newEmail.removeSpace()
        confirmEmail = confirmEmail.removeSpace()
        password = password.removeSpace()
        val loginUser = UserManager.getInstance().user
        // With no user this becomes the string "null", so the same-as-old check only blocks a real
        // current address.
        val originEmail = loginUser?.email.toString()
        if (newEmail.isEmpty()) {
            showToast(com.ralrofen.common.R.string.tip_new_email_require)
            return false
        }
        if (isInValidEmail(newEmail)) {
            showToast(com.ralrofen.common.R.string.tip_new_email_format_invalid)
            return false
        }
        if (confirmEmail.isEmpty()) {
            showToast(com.ralrofen.common.R.string.tip_confirm_email_require)
            return false
        }
        if (isInValidEmail(confirmEmail)) {
            showToast(com.ralrofen.common.R.string.tip_confirm_email_format_invalid)
            return false
        }
        if (password.isEmpty()) {
            showToast(com.ralrofen.common.R.string.tip_password_require)
            return false
        }

        if (newEmail != confirmEmail) {
            showToast(com.ralrofen.common.R.string.tips_confirm_email_not_same)
            return false
        }

        if (!isValidPasswordLength(password)) {
            return false
        }
        if (originEmail.equals(confirmEmail, true)) {
            showToast(com.ralrofen.common.R.string.tips_email_same_old)
            return false
        }
        return true
    }

    /**
     * Accepts lengths from 6 to 30 inclusive and shows its own toast on failure, so checkEmail
     * just returns false.
     */
    private fun isValidPasswordLength(password: String): Boolean {
        if (password.length < 6) {
            showToast(com.ralrofen.common.R.string.tips_password_less)
            return false
        }
        // Fixed here and not tied to the passwordLimit resource used by the input filter.
        val maximum = 30
        if (password.length > maximum) {
            showToast(com.ralrofen.common.R.string.tips_password_too_long)
            return false
        }
        return true
    }

    private fun showToast(messageResId: Int) {
        ToastUtils.textToast(string(messageResId))
    }

    private fun isInValidEmail(target: CharSequence?): Boolean {
        if (target == null) {
            return false
        }
        return !Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    private fun showVerifyDlg() {
        // Does nothing when the fragment has no activity. The three dialog callbacks are: submit
        // the code through changeEmail with the current verifyKey, resend the code, and open the
        // feedback route.
        activity?.let {
            verifyEmailDialog =
                VerifyEmailDialog(
                    requireContext(),
                    it,
                    this@ChangeEmailFragment.newEmail.text.toString().removeSpace(),
                    { code ->
                        changeEmail(code, verifyKey) { }
                    },
                    {
                        // With resend true, a new key replaces verifyKey but no second dialog is
                        // opened.
                        getVerifyEmailCode(true)
                    },
                    {
                        "/setting/feedback".go()
                    })
            verifyEmailDialog?.show()
        }
    }

    /**
     * Always requests a code for the cleaned new email. dismissLoading is passed as the complete
     * callback, which ends the loading started in checkEmailNet.
     */
    private fun getVerifyEmailCode(resend: Boolean) {
        ApiService.getApi()
            .getEmailVerifyCode(newEmail.text.toString().removeSpace())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, success = {
                verifyKey = it.key
                if (!resend) {
                    // Only the first request, made from confirmPwd, opens the dialog.
                    showVerifyDlg()
                }
            }, failure = {
                ToastUtils.textToast(it.message)
            }, complete = {
                dismissLoading()
            }))
    }

    /**
     * Reads the raw field text and the label visibility, so the watchers must update the labels
     * before calling it.
     */
    private fun checkData() {
        getSettingViewModel().getDoneEnabled().value =
            newEmail.text.isNotEmpty() && confirmEmail.text.isNotEmpty() && password.text.isNotEmpty()
                    && tvInvalidNewEmail.visibility != View.VISIBLE
                    && tvInvalidConfirmEmail.visibility != View.VISIBLE
                    && tvInvalidPassword.visibility != View.VISIBLE
    }

    /**
     * Sends the password as typed, without removeSpace. On success it requests the first
     * verification code; on failure it toasts and dismisses the loading indicator.
     */
    private fun confirmPwd() {
        ApiService.getApi().confirmPassword(password.text.toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, success = {
                getVerifyEmailCode(false)
            }, failure = {
                ToastUtils.textToast(it.message)
                dismissLoading()
            }))
    }

}
