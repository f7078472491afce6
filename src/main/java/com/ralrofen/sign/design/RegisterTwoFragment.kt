package com.ralrofen.sign.design

import android.app.DatePickerDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.sign.R
import java.util.Calendar
import java.util.Locale

/**
 * Second sign-up step: the birthday ("user[birthday]", yyyy-MM-dd). Members must be 18 or older,
 * so the picker ends 18 years before today.
 */
class RegisterTwoFragment : RegisterDesignFragment() {

    private val birthdayText by bind<TextView>(R.id.tv_birthday)
    private val next by bind<Button>(R.id.next)

    private var birthday: String = ""

    override fun getLayoutResId(): Int = R.layout.frg_register_design_two

    override fun initView(root: View) {
        registerMap["user[birthday]"]?.let { birthday = it }
        showBirthday()
        birthdayText.click { showDatePicker() }
        next.click {
            putRegisterParameter("user[birthday]" to birthday)
            AnalysisHelper.logEvent("RegisterStep_Second_Complete")
            register?.onNextStep()
        }
    }

    private fun showDatePicker() {
        val latest = Calendar.getInstance().apply { add(Calendar.YEAR, -MIN_AGE) }
        val shown = Calendar.getInstance().apply { timeInMillis = latest.timeInMillis }
        parse(birthday)?.let { (y, m, d) -> shown.set(y, m - 1, d) }
        DatePickerDialog(requireContext(), { _, year, month, day ->
            birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
            showBirthday()
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).apply {
            datePicker.maxDate = latest.timeInMillis
        }.show()
    }

    private fun showBirthday() {
        if (birthday.isNotEmpty()) birthdayText.text = birthday
        next.isEnabled = parse(birthday) != null
    }

    /** (year, month 1-12, day) of a yyyy-MM-dd date, or null. */
    private fun parse(date: String): Triple<Int, Int, Int>? {
        val parts = date.split("-").mapNotNull { it.toIntOrNull() }
        return if (parts.size == 3) Triple(parts[0], parts[1], parts[2]) else null
    }

    companion object {
        const val MIN_AGE = 18
    }
}
