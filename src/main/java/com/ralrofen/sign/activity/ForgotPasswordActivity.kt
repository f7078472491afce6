/*
 * Hosts a two-page pager whose first page receives the password-expired flag and email from the
 * launching intent, followed by ForgotPasswordSuccessFragment. The shared ForgotPasswordViewModel
 * drives navigation: nextPageEvent advances the pager, and finishPageEvent closes the activity.
 * The toolbar title switches on the same expired flag.
 */
package com.ralrofen.sign.activity

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect

import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.facade.annotation.Route

import com.ralrofen.common.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.sign.fragment.ForgotPasswordFragment
import com.ralrofen.sign.fragment.ForgotPasswordSuccessFragment
import com.ralrofen.sign.viewmodel.ForgotPasswordViewModel

@Route(path = "/sign/ForgotPassword")
class ForgotPasswordActivity : BaseActivity() {

    private val vpForgotPassword: ViewPager2 by bind(com.ralrofen.sign.R.id.vp_forgot_password)

    private val viewModel: ForgotPasswordViewModel by viewModels()

    override fun getLayoutId(): Int = com.ralrofen.sign.R.layout.activity_forgotpassword

    override fun initView() {
        // Missing extras default to false and null, and these values are forwarded under the same
        // keys to the first fragment.
        val isExpired = intent.getBooleanExtra("is_password_expired", false)
        val email = intent.getStringExtra("key_email_input")
        val toolbar: ToolbarView = toolbar
        toolbar.left(R.drawable.icon_back, Rect(16, 15, 10, 15)).click { finish() }
        if (isExpired) {
            toolbar.center(string(R.string.label_RESET_PASSWORD), R.color.text_theme)
        } else {
            toolbar.center(string(R.string.forget_password_title), R.color.text_theme)
        }

        val forgotPasswordFragment = ForgotPasswordFragment().apply {
            arguments = bundleOf("is_password_expired" to isExpired, "key_email_input" to email)
        }
        val fragmentList = listOf<BaseFragment>(
            forgotPasswordFragment, ForgotPasswordSuccessFragment()
        )
        // Swiping is disabled, so pages change only through nextPageEvent.
        vpForgotPassword.isUserInputEnabled = false
        vpForgotPassword.adapter = ForgotPasswordPagerAdapter(this, fragmentList)
        viewModel.finishPageEvent.observe(this) {
            finish()
        }
        // Each event moves exactly one page forward, from the first fragment to the second.
        viewModel.nextPageEvent.observe(this) {
            vpForgotPassword.currentItem = vpForgotPassword.currentItem + 1
        }
    }

    /**
     * Forces fontScale to 1 on every resource lookup, so the system font-size setting doesn't
     * scale text on this screen. The Configuration is changed in place and then applied with
     * updateConfiguration.
     */
    override fun getResources(): Resources {
        return super.getResources().apply {
            val configuration: Configuration = configuration
            configuration.fontScale = 1f
            updateConfiguration(configuration, displayMetrics)
        }
    }
}
