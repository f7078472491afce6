/*
 * Shows a statement screen whose only logic is the toolbar: a back button and a title picked by
 * the income verification type passed in the intent.
 */
package com.ralrofen.user.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/** How the income documents are reviewed and kept (from the income certification's toolbar). */
class VerifyIncomeStatementActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_verify_income_statement

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // Gives -1 when the extra is missing, and any value but 3 falls to the millionaire title.
        val type = intent.getIntExtra(VerifyIncomeActivity.INCOME_VERIFY_TYPE, -1)
        toolbar.center(string(if (type == 3) com.ralrofen.common.R.string.label_certified_multimillionaire else R.string.label_certified_millionaires))
    }
}
