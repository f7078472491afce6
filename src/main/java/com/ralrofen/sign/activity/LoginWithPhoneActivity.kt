/*
 * Runs a two-step phone login in one fragment container, switching fragments according to
 * LoginWithPhoneViewModel.verifyStep. Step 1 shows phoneFragment. Step 2 shows a verify fragment
 * that is created on first use and reused afterwards. Both the back icon and the system back
 * action return from step 2 to step 1 and otherwise finish the activity.
 */
package com.ralrofen.sign.activity

import android.os.Bundle
import android.view.MotionEvent

import androidx.activity.viewModels

import com.alibaba.android.arouter.facade.annotation.Route

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.sign.R
import com.ralrofen.sign.fragment.LoginPhoneFragment
import com.ralrofen.sign.fragment.LoginVerifyPhoneFragment
import com.ralrofen.sign.viewmodel.LoginWithPhoneViewModel

@Route(path = "/sign/loginWithPhone")
class LoginWithPhoneActivity : BaseActivity() {


    private lateinit var phoneFragment: LoginPhoneFragment
    private var verifyPhoneFragment: LoginVerifyPhoneFragment? = null
    private val ivBack: ThemeImageView by bind(R.id.back)
    private val stepViewModel: LoginWithPhoneViewModel by viewModels()


    override fun getLayoutId(): Int {
        return R.layout.activity_login_with_phone
    }

    override fun initView() {

        phoneFragment = LoginPhoneFragment()
        // Only this first transaction is added to the back stack. Back handling doesn't rely on
        // the stack, because onBackPressed is overridden without calling super.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, phoneFragment)
            .addToBackStack("phone").commit()

        stepViewModel.verifyStep.observe(this) {
            supportFragmentManager.beginTransaction().run {
                // Values other than 1 and 2 leave the transaction uncommitted.
                when (it) {
                    1 -> {
                        replace(R.id.fragment_container, phoneFragment)
                        commit()
                    }
                    2 -> {
                        if (verifyPhoneFragment == null) {
                            verifyPhoneFragment = LoginVerifyPhoneFragment().apply {
                                arguments = Bundle()
                            }
                        }
                        replace(R.id.fragment_container, verifyPhoneFragment!!)
                        commit()
                    }
                }
            }
        }
        addListener()
    }

    private fun addListener() {
        ivBack.click { onBack() }
    }

    private fun onBack() {
        // Hides the keyboard before running the same step-aware back logic used for the system
        // back action.
        hiddenInputMethod(this)
        onBackPressed()
    }

    override fun onBackPressed() {
        if (stepViewModel.verifyStep.value == 2) {
            // Setting the value triggers the verifyStep observer, which swaps phoneFragment back
            // into the container.
            stepViewModel.verifyStep.value = 1
        } else {
            finish()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs before super, so every touch passes through this check and then still reaches
        // normal dispatch.
        hideInputWhenTouchOtherView(this, ev, arrayListOf())
        return super.dispatchTouchEvent(ev)
    }
}
