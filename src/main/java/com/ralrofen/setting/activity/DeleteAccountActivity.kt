/*
 * Collects why the user is leaving before account deletion and forwards that reason, with the
 * password this screen was started with, to DeleteAccountConfirmActivity. The user picks a reason
 * from a bottom dialog fed by TypeConfig's delete-reason table, and reason id 32 also requires
 * text typed into etOtherReason. The dialog callback and the text watcher both update the shared
 * selectReasonId, selectReason and otherReason fields and then call checkDeleteEnable, which sets
 * whether the delete button is enabled. Pressing that button logs the chosen reason to analytics
 * before the confirm screen is opened.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

/**
 * Registered under this ARouter path, so the screen can be opened by path through ARouter.
 */
@Route(path = "/setting/delete_account")
class DeleteAccountActivity : BaseActivity() {
    private val tvReason by bind<TextView>(R.id.tvReason)
    private val etOtherReason by bind<EditText>(R.id.etOtherReason)
    private val tvDeleteAccount by bind<TextView>(R.id.tvDeleteMyAccount)
    private val tvDeleteAccountTip by bind<TextView>(R.id.disable_my_count_tip)
    private val tvDeleteAccountContentTitle by bind<TextView>(R.id.tvOtherTitle)
    private val tvRequire by bind<TextView>(R.id.tvRequire)

    /**
     * Filled in initView from the "disable_account_password" extra, or empty if it is absent, and
     * passed unchanged to the confirm screen.
     */
    private lateinit var password: String
    /**
     * Starts at 0 until a reason is chosen. 32 is the id treated as the free-text "Other" reason
     * in the enable check, the analytics mapping and the reason sent on.
     */
    internal var selectReasonId: Long = 0
    internal var selectReason: String = ""
    /**
     * Holds the raw, untrimmed text of etOtherReason. Trimming happens only in the enable check,
     * so surrounding spaces are still sent to the confirm screen.
     */
    private var otherReason: String = ""

    override fun getLayoutId() = R.layout.activity_delete_account


    override fun initView() {
        password = intent.getStringExtra("disable_account_password") ?: ""
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(
                string(com.ralrofen.common.R.string.setting_delete_account),
                com.ralrofen.common.R.color.text_theme,
                gravity = Gravity.CENTER_HORIZONTAL
        )
        initListener()

        // The tip is built as styled text whose click closes this page, just as the back button
        // does.
        tvDeleteAccountTip.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.summary_delete_account_4), false) {
                config(
                        color(this@DeleteAccountActivity, com.ralrofen.libs.R.color.text_theme),
                        true,
                        false
                ) {
                    finish()
                }
            }
        }
        AnalysisHelper.logEvent("Settings_Delete_Account_Page_View")
    }

    private fun initListener() {
        findViewById<View>(R.id.btnBackToProfile)
                .click {
                    finish()
                }

        // Logs the reason first, then starts the confirm screen. For id 32 the typed otherReason
        // is sent, and for any other id the dialog label is sent.
        tvDeleteAccount.click {
            trackLeavingEvent()
            val intent = Intent(this, DeleteAccountConfirmActivity::class.java)
            intent.putExtra("disable_account_password", password)
            intent.putExtra("delete_account_reason", if (selectReasonId == 32L) otherReason else selectReason)
            startActivity(intent)
        }

        findViewById<View>(R.id.clReason)
                .click {
                    // On confirm, the label is looked up from the same reason table, so the reason
                    // sent on is that table text, not the id (for 32 the typed text is sent instead).
                    BottomSelectedDialog(
                            this@DeleteAccountActivity,
                            TypeConfig.getInstance().typeDeleteAccountReason,
                            selectReasonId,
                            false,
                            1,
                            title = string(com.ralrofen.common.R.string.label_choose_reason),
                            cancelCallback = {
                            },
                            selectCallback = { checkId ->
                                selectReasonId = checkId
                                selectReason = TypeConfig.getInstance().typeDeleteAccountReason.getValueByKey(selectReasonId)
                                tvReason.text = selectReason
                                checkDeleteEnable()
                            }
                    ).show()
                }

        // Each edit stores the text and re-runs the enable check, so the button state and the
        // required marker follow the field as the user types.
        etOtherReason.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                otherReason = s.toString()
                checkDeleteEnable()
            }
        })
        // Let the text field scroll itself instead of its parent while it overflows
        etOtherReason.setOnTouchListener { v, event ->
            if (v != null && v.id == R.id.etOtherReason) {
                // Parent interception is blocked only while the text has more lines than maxLines.
                // It is released on ACTION_UP, so the parent can scroll again on the next gesture.
                if (canVerticalScroll(etOtherReason)) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    if (event != null && event.action == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            // Returning false leaves the event to the EditText itself, so cursor placement and its
            // own scrolling still work.
            false
        }
    }

    private fun trackLeavingEvent() {
        val map = HashMap<String, String>()
        // Ids not listed, including the initial 0, give an empty Button_Name. For example,
        // choosing id 16 logs Not_Working_For_Me.
        map["Button_Name"] = when (selectReasonId) {
            2L -> "Take_A_Break"
            4L -> "Found_Someone_Offline"
            1L -> "Found_Someone_Here"
            16L -> "Not_Working_For_Me"
            8L -> "Not_Using_The_Service"
            64L -> "Too_expensive"
            32L -> "Other"
            else -> ""
        }
        AnalysisHelper.logEvent("Settings_Leaving_Reason_Choose", map)
    }

    private fun canVerticalScroll(editText: EditText): Boolean {
        // True only when the text wraps to more lines than the field allows, for example 6 lines
        // with maxLines 4.
        return editText.lineCount > editText.maxLines
    }

    internal fun checkDeleteEnable() {
        // Example: id 8 with a non-empty label enables the button. Id 32 with otherReason "  "
        // trims to empty, so the button is disabled and tvRequire is shown until real text is
        // typed.
        tvDeleteAccount.isEnabled =
                selectReasonId != 32L && selectReason.isNotEmpty()
                        || selectReasonId == 32L && otherReason.trim().isNotEmpty()
        tvRequire.visible(selectReasonId == 32L && otherReason.trim().isEmpty())

        // An asterisk marks the free-text title as required only for id 32, and other ids show the
        // plain title.
        tvDeleteAccountContentTitle.text = if (selectReasonId == 32L) {
            val require = "*"
            string(com.ralrofen.common.R.string.label_delete_account_other_title) + require
        } else {
            string(com.ralrofen.common.R.string.label_delete_account_other_title)
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs for every touch on the screen before normal dispatch, with etOtherReason passed as
        // the view the touch is checked against.
        hideInputWhenTouchOtherView(ev, mutableListOf(etOtherReason))
        return super.dispatchTouchEvent(ev)
    }
}
