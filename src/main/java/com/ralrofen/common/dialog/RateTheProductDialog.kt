/*
 * Asks the user to rate the product and records the answer. OK logs an accept event, goes to the
 * optimizeProduct route and resets the app-open counter. Cancel and the back key both log an
 * ignore event, then store in SharedPreferenceUtil the ignore count, the time of the ignore, a
 * cleared submit flag and a reset open counter. getEvent turns the openFrom source and the choice
 * into an analytics event name.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.ScreenUtil

// 五星评价 弹窗
class RateTheProductDialog(context: Context, openFrom: String = ""):
    Dialog(context, R.style.MoreDialog) {

    private lateinit var btnOk : Button
    private lateinit var btnCancel : Button
    /**
     * Read once when the dialog is built, so every ignore on this instance stores the same value:
     * a stored 2 becomes 3 however many times it is written.
     */
    private var clickIgnoreCount = SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT",0)
    /**
     * Public and mutable, so the source can be changed before a button is pressed. The default
     * empty source logs an empty event name.
     */
    var event = openFrom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_rate_the_product, null, false)
        btnOk = view.findViewById(R.id.bu_ok)
        btnCancel = view.findViewById(R.id.bu_cancel)

        btnCancel.click {
            dismiss()
            getEvent(true)
            SharedPreferenceUtil.put("KEY_CLICK_IGNORE_COUNT", clickIgnoreCount + 1)
            SharedPreferenceUtil.put("KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis())
            SharedPreferenceUtil.put("KEY_CLICK_SUBMIT", false)
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", 0)
        }

        btnOk.click {
            dismiss()
            getEvent(false)
            go("/common/optimizeProduct", onArrival = { dismiss() })
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", 0)
        }
        setContentView(view)
        // Outside taps do nothing, so only the two buttons and the back key close the dialog.
        setCanceledOnTouchOutside(false)
        setOnKeyListener { dialog, keyCode, event -> listenerBack(dialog, keyCode, event) }
        window?.let {
            it.setGravity(Gravity.CENTER)
            // The width is 32 less than the width ScreenUtil reports, and the height follows the
            // content.
            it.attributes.width = ScreenUtil.getScreenWidth() - 32
            it.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Repeats the Cancel ignore steps for the back key, then returns false so the key is not
     * consumed and the dialog's default handling still runs.
     */
    private fun listenerBack(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            dismiss()
            getEvent(true)
            SharedPreferenceUtil.put("KEY_CLICK_IGNORE_COUNT", clickIgnoreCount + 1)
            SharedPreferenceUtil.put("KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis())
            SharedPreferenceUtil.put("KEY_CLICK_SUBMIT", false)
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", 0)
        }
        return false
    }

    /**
     * Example: source open_from_moment, ignored, with no logged-in user gives
     * Moment_Advice_Ignore_Gust. open_from_contact uses the Gold names whatever the user is.
     */
    private fun getEvent(isIgnore: Boolean = true) {
        val trackEvent = when (event) {
            "open_from_moment" -> {
                val user = UserManager.getInstance().user
                if (isIgnore) {
                    if (user != null && user.isGold) "Moment_Advice_Ignore_Gold" else "Moment_Advice_Ignore_Gust"
                } else {
                    if (user != null && user.isGold) "Moment_Advice_Gold" else "Moment_Advice_Gust"
                }
            }
            "open_from_contact" -> {
                if (isIgnore) "Contacts_Advice_Ignore_Gold" else "Contacts_Advice_Gold"
            }
            "open_from_open_app" -> {
                val user = UserManager.getInstance().user
                if (isIgnore) {
                    if (user != null && user.isGold) "OpenApp_Advice_Ignore_Gold" else "OpenApp_Advice_Ignore_Gust"
                } else {
                    if (user != null && user.isGold) "OpenApp_Advice_Gold" else "OpenApp_Advice_Gust"
                }
            }
            else ->   ""
        }

        AnalysisHelper.logEvent(trackEvent)
    }

    override fun show() {
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
    }

}
