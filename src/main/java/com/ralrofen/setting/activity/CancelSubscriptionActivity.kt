/*
 * Lets the user cancel a subscription by re-entering their password. initView sets up the toolbar,
 * the link in the tip text and the password field, then initListener attaches the click handlers.
 * The cancel button stays disabled until the field holds a non-space character. A click passes the
 * typed password to cancelSubscription. On success it posts CancelSubscriptionEvent on the event
 * bus and closes the screen; on failure it shows the error message as a toast.
 */
package com.ralrofen.setting.activity

import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.event.CancelSubscriptionEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.removeSpace
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R

class CancelSubscriptionActivity : BaseActivity() {
  private val password by bind<EditText>(R.id.et_password)
  private val forget by bind<TextView>(R.id.forget)
  private val tvTipOne by bind<TextView>(R.id.tvTipOne)
  private val ivSee by bind<ImageView>(R.id.iv_see_password)
  private val tvInvalidPassword by bind<TextView>(R.id.tv_invalid_password)
  private val ivClearPwd by bind<ImageView>(R.id.iv_clear_pwd)
  private val btnCancel by bind<Button>(R.id.btnCancel)

  /**
   * Opens the feedback screen and passes the payment history list route as key_open_from.
   */
  private val linkSupportEmailClickableSpan = object : ClickableSpan() {
    override fun onClick(widget: View) {
      go("/setting/feedback"){
        withString("key_open_from", "/setting/payment_history_list")
      }
    }

    // Draws the link underlined, in the theme text color rather than the default link style.
    override fun updateDrawState(ds: TextPaint) {
      ds.isUnderlineText = true
      ds.color = color(com.ralrofen.common.R.color.text_theme)
    }
  }

  override fun getLayoutId(): Int = R.layout.activity_cancel_subcription
  override fun initView() {

    toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
      finish()
    }
    toolbar.center("", com.ralrofen.common.R.color.text_theme).apply {
      isAllCaps = true
      setText(R.string.label_subscriptions)
    }
    // Make the "contact us" part of the tip a link to the feedback screen
    val sp = SpannableString(tvTipOne.text.toString())
    // indexOf finds only the first match: in a tip like "Questions? contact us", start is 11 and
    // the span covers indexes 11 to 21.
    val start = sp.indexOf("contact us")
    sp.setSpan(linkSupportEmailClickableSpan, start, start + "contact us".length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    // LinkMovementMethod is needed for taps on the span to reach onClick.
    tvTipOne.movementMethod = LinkMovementMethod.getInstance()
    tvTipOne.text = sp
    // Rejects input that is only whitespace
    val emojiFilter = InputFilter { source, _, _, _, _, _ ->
      return@InputFilter if (source.isBlank()) "" else null
    }
    password.transformationMethod = PasswordTransformationMethod.getInstance()
    val pwdLimit = password.int(com.ralrofen.common.R.integer.register_password_limit)
    // The whitespace filter runs before the length cap, which is read from the
    // register_password_limit resource.
    password.filters = arrayOf(emojiFilter, InputFilter.LengthFilter(pwdLimit))
    password.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Each check strips spaces first, so "  " counts as empty: the invalid-password hint
        // shows, the clear and eye icons hide and the button is disabled. "a b" enables the
        // button.
        tvInvalidPassword.visible(s?.toString()?.removeSpace().isNullOrEmpty())
        ivClearPwd.visible(!s?.toString()?.removeSpace().isNullOrEmpty())
        ivSee.visible(!s?.toString()?.removeSpace().isNullOrEmpty())
        btnCancel.isEnabled= !s?.toString()?.removeSpace().isNullOrEmpty()
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
    // The watcher fires only when the text changes, so the empty starting state is set here.
    btnCancel.isEnabled = false
    initListener()
  }

  private fun initListener() {

    forget.click {
      go("/sign/ForgotPassword")
    }
    ivClearPwd.click {
      password.text.clear()
    }
    ivSee.click {
      // The view's selected state records whether the password is currently shown in plain text.
      it.isSelected = !it.isSelected
      if (it.isSelected) {
        password.transformationMethod = HideReturnsTransformationMethod.getInstance()
      } else {
        password.transformationMethod = PasswordTransformationMethod.getInstance()
      }
      val charSequence = password.text.toString()
      // Puts the cursor back at the end after the transformation is swapped.
      if (!TextUtils.isEmpty(charSequence)) {
        password.setSelection(charSequence.length)
      }
    }

    btnCancel.click {
      // Sends the text as typed, spaces included, not the stripped form that the watcher checks.
      cancelSubscription(password.text.toString())
    }
  }

  private fun cancelSubscription(password:String){
    // Runs the request on an IO thread and delivers results on the main thread, with withLoading
    // applied around it.
    ApiService.api.cancelSubscription(password = password)
      .compose(RxUtil.ioMain()).compose(withLoading())
  .subscribe(HttpResultSubscriber(this,{
    // Success posts the event and then closes this screen; failure keeps the screen open.
    EventBusHelper.post(CancelSubscriptionEvent())
    finish()
  },{
    ToastUtils.textToast(it.message)
  }))

  }

}
