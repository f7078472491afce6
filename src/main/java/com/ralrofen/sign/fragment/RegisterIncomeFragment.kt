/*
 * Lets the user pick an income from a bottom selection dialog and, on Next, hands the chosen key
 * to the shared registration view model and posts it as a TempParamEvent. The dialog is built on
 * the first tap and then reused. Next stays disabled until the dialog's select callback stores a
 * key. When a boolean resource flag is set, the offered list is first narrowed to incomes at or
 * above the certified minimum.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

class RegisterIncomeFragment : BaseRegisterFragment() {

    private val incomeTv: TextView by bind(R.id.tv_income)
    private val next: Button by bind(R.id.next)
    private var incomeDlg: BottomSelectedDialog? = null
    /**
     * Key of the chosen income. It is 0 until the dialog reports a selection, and it is also
     * passed to the dialog as its initial selection.
     */
    private var selectedIncome = 0L

    override fun getLayoutResId() = R.layout.frg_register_income

    override fun initView(root: View) {
        incomeTv.click {
            if (incomeDlg == null) {
                initDialog()
            }

            incomeDlg?.show()
        }

        next.apply {
            isEnabled = false
            click {
                // The income value is set on the view model and posted on the event bus before
                // registerNext changes, so it goes out ahead of the step change.
                registerParamViewMode.registerParam.value = Pair("user[income]", selectedIncome.toString())
                EventBusHelper.post(TempParamEvent("user[income]", selectedIncome.toString()))
                registerParamViewMode.registerNext.value = this@RegisterIncomeFragment::class.java.name
            }
        }
    }

    private fun initDialog() {
        val incomes = TypeConfig.getInstance().typeIncome
        if (boolean(com.ralrofen.common.R.bool.income_at_least_300000)) {
            // Keep incomes at or above the certified minimum, plus the minimum income entry itself
            val data = incomes.data.filter { it.key >= int(com.ralrofen.common.R.integer.minimum_income_certified) || it.key == int(com.ralrofen.common.R.integer.minimum_income_key).toLong()}
            // The filtered list is assigned back to the income type object, so the dialog built
            // below offers only these entries.
            incomes.data = data
        }
        incomeDlg = BottomSelectedDialog(
            requireContext(),
            incomes,
            selectedIncome,
            title = string(com.ralrofen.common.R.string.label_income),
            cancelCallback = {},
            selectCallback = { income ->
                selectedIncome = income
                next.isEnabled = true
                incomeTv.text = TypeConfig.getInstance().typeIncome.getValueByKey(
                    selectedIncome
                )
            }
        )
    }

    /**
     * Dismisses the dialog if it is showing when the fragment pauses. The dialog object is kept
     * for reuse.
     */
    override fun onPause() {
        super.onPause()
        incomeDlg?.let {
            if (it.isShowing) it.dismiss()
        }
    }
}
