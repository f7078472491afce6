/*
 * Shows a notice dialog whose tip text comes from the constructor and defaults to empty. The close
 * icon and the continue button both just dismiss it. Building the dialog also stores a true flag
 * in shared preferences.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

 class VerifyFailTipDialog(context: Context, private val content: String = "") : Dialog(context, R.style.MasonAppTheme_Dialog) { 
    private val ivClose: ImageView by bind(this, R.id.ivClose)
    private val btnContinue: Button by bind(this, R.id.btnContinue)
    private val tvTip: TextView by bind(this, R.id.tvTip)

    init {
        setContentView(R.layout.dialog_verify_fail_notice)
        initView()
    }



    private fun initView(){
        ivClose.click {
            dismiss()
        }
        btnContinue.click {
            dismiss()
        }
        tvTip.text = content
        // This runs from init, so the flag is written when the dialog is constructed, even if
        // show() is never called.
        SharedPreferenceUtil.put("KEY_VERIFY_FAIL_TIP_(user_id)", true)
    }


}
