/*
 * Edits or creates one career story (job title, company, start and end month/year, description,
 * highlight flag) and sends it to the server. An optional VitaeWorkEntity in the intent pre-fills
 * the form and selects update mode; without it the screen creates a new entry. The four date
 * pickers share the current* fields: each picker's list is built from the other picks and today's
 * date, and every pick re-checks whether Save can be enabled. Leaving compares the form with the
 * loaded entity and may show a discard dialog. Saving posts flat "experience[...]" params and
 * finishes on success.
 */
package com.ralrofen.module_center.mycareer

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.CustomSingleWheelBottomDialog
import com.ralrofen.common.event.FinishCareerEvent
import com.ralrofen.common.extend.setStartDrawable
import com.ralrofen.common.extend.showDialogFragment
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

import java.util.Calendar
import java.util.HashMap
import kotlin.math.min

/**
 * ARouter registers this path, so other modules can open the screen without depending on this
 * class.
 */
@Route(path = "/tabAppCenter/edit_my_career_stories")
class EditStoryActivity : BaseActivity() {
    /**
     * A null value means create mode, and it selects the branch in backCall and in saveVitaeWork.
     */
    private var vitaeWorkEntity: VitaeWorkEntity? = null
    /**
     * When true, finishPage posts FinishCareerEvent before closing.
     */
    private var showFinishPreviewPage:Boolean = false
    private val jobTitle: EditText by bind(R.id.et_job_title)
    private val companyName: EditText by bind(R.id.et_company)
    private val startMonth: DownArrowItem by bind(R.id.startMonth)
    private val startYear: DownArrowItem by bind(R.id.startYear)
    private val endMonth: DownArrowItem by bind(R.id.endMonth)
    private val endYear: DownArrowItem by bind(R.id.endYear)
    private val etStoryContent: EditText by bind(R.id.etStoryContent)
    private val saveBtn: Button by bind(R.id.saveBtn)
    private val tvHighLight: TextView by bind(R.id.tvHighLight)
    private val back: ImageView by bind(R.id.ivBack)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val subTitle: TextView by bind(R.id.sub_title)
    private val nsvRoot: NestedScrollView by bind(R.id.ns_scroll)
    /**
     * The description as loaded. backCall compares the text field with this value to tell whether
     * the story changed.
     */
    private var oldContent: String = ""
    private var isHighLight = false
    override fun getLayoutId(): Int {
        return R.layout.activity_edit_story
    }

    /**
     * These fields hold the picker selections as strings. Each list builder reads them, so one
     * pick narrows the choices offered by the others.
     */
    private var currentStartMonth: String? = null
    private var currentEndMonth: String? = null
    private var currentStartYear: String? = null
    private var currentEndYear: String? = null
    /**
     * Save stays disabled until the description has at least this many characters after leading
     * whitespace is removed, the same minimum given to the description counter.
     */
    private var minLimit: Int = 50
    override fun initView() {
        // The as? cast gives null if the extra is missing or of another type, so the screen then
        // runs in create mode.
        vitaeWorkEntity = intent.getSerializableExtra("career_item_model") as? VitaeWorkEntity?
        showFinishPreviewPage = intent.getBooleanExtra("key_should_finish_preview", false)
        etStoryContent.setOnTouchListener(SolveEditTextScrollClash(etStoryContent))
        // Listeners are attached before the fields are filled; bindDefaultView then turns Save off
        // explicitly at the end.
        bindAction()
        bindDefaultView()
        // With an enlarged user font scale, the title view is swapped for subTitle. Either one
        // scrolls the page back to the top when tapped.
        if (UserManager.getInstance().userSetFontScale > 1.0f) {
            tvTitle.visible(false)
            subTitle.visible(true)
        }
        tvTitle.click { nsvRoot.scrollTo(0, 0) }
        subTitle.click { nsvRoot.scrollTo(0, 0) }
    }


    private fun bindDefaultView() {
        val vitaeWorkEntity = vitaeWorkEntity ?: return

        // Stored dates are split on "-" into [year, month, day], so index 0 is the year and index
        // 1 is the month.
        val arrays = vitaeWorkEntity.jobEndDate?.split("-")
        val arraysStartMonth = vitaeWorkEntity.jobStartDate?.split("-")

        jobTitle.setText((vitaeWorkEntity.jobName ?: ""))
        companyName.setText((vitaeWorkEntity.companyName ?: ""))
        // A missing month falls back to "01". A missing start year becomes "" rather than null,
        // which backCall's null checks treat as a set value.
        currentStartMonth = if (arraysStartMonth?.getOrNull(1) != null) arraysStartMonth.getOrNull(1) else "01"
        currentStartYear = arraysStartMonth?.getOrNull(0) ?: ""

        // Stored months keep their leading zero, for example "03", while the picker lists hold
        // "1".."12". findPosition therefore finds no match and opens the wheel at index 0.
        currentEndMonth = (if (arrays?.getOrNull(1) != null) arrays.getOrNull(1) else "01") ?: "01"
        currentEndYear = arrays?.getOrNull(0) ?: ""

        isHighLight = vitaeWorkEntity.isHighlight == 1
        startMonth.setArrowTitle(currentStartMonth ?: "01")
        startYear.setArrowTitle(currentStartYear ?: "")
        endMonth.setArrowTitle(currentEndMonth ?: "01")
        endYear.setArrowTitle(currentEndYear ?: "")

        oldContent = (vitaeWorkEntity.jobDescription ?: "")
        etStoryContent.setText(oldContent)
        bindHighLight()
        // Disabled after all fields are filled, so Save starts off until a listener that calls
        // bindSaveBtnStatus fires.
        saveBtn.isEnabled = false

    }

    private fun bindAction() {
        // The title and company counters allow 0–100 characters, and the description allows
        // 50–2000. Each change callback re-evaluates Save.
        jobTitle.wrapperContent(this, {
            minCount = 0
            maxCount = 100
            isAlwaysShow = true
        }, {
            bindSaveBtnStatus()
            true
        })
        companyName.wrapperContent(this, {
            minCount = 0
            maxCount = 100
            isAlwaysShow = true
        }, {
            bindSaveBtnStatus()
            true
        })
        etStoryContent.wrapperContent(this, {
            minCount = 50
            maxCount = 2000
        }, {
            bindSaveBtnStatus()
            true
        })
        tvHighLight.setOnClickListener {
            isHighLight = !isHighLight
            bindHighLight()
            bindSaveBtnStatus()
        }
        // A null id makes saveVitaeWork create a new entry; otherwise the existing entry is
        // updated.
        saveBtn.click() {
            saveVitaeWork(vitaeWorkEntity?.id)

        }
        startMonth.getInputView()
        startMonth.getLLContentView().click {
            val list = bindStartMonthList()
            val dialog = CustomSingleWheelBottomDialog.obtainDialog(list, null,findPosition(list, currentStartMonth)) {
                currentStartMonth = it
                startMonth.setArrowTitle(it)
                bindSaveBtnStatus()
            }
            showDialogFragment(dialog)
        }
        startYear.getLLContentView().click {
            // The years are reversed so the newest year comes first in the wheel. The preselected
            // position is looked up in the reversed list.
            val list = bindStartYearList().reversed() as MutableList<String>
            val dialog = CustomSingleWheelBottomDialog.obtainDialog(list, null,findPosition(list, currentStartYear)) {
                currentStartYear = it
                startYear.setArrowTitle(it)
                bindSaveBtnStatus()
            }
            showDialogFragment(dialog)
        }
        endMonth.getLLContentView().click {
            val list = bindEndMonthList()
            val dialog = CustomSingleWheelBottomDialog.obtainDialog(list, null,findPosition(list, currentEndMonth)) {
                currentEndMonth = it
                endMonth.setArrowTitle(it)
                bindSaveBtnStatus()
            }
            showDialogFragment(dialog)
        }
        endYear.getLLContentView().click {
            val list = bindEndYearList().reversed() as MutableList<String>
            val dialog = CustomSingleWheelBottomDialog.obtainDialog(list, null,findPosition(list, currentEndYear)) {
                currentEndYear = it
                endYear.setArrowTitle(it)
                bindSaveBtnStatus()

            }
            showDialogFragment(dialog)
        }
        back.click {
            backCall()
        }
    }

    /**
     * In create mode, the discard dialog appears if any year has been picked or any text field is
     * non-blank; otherwise the page closes at once.
     */
    private fun backCall() {
        val vitaeWorkEntity = vitaeWorkEntity
        if (vitaeWorkEntity == null) {
            if (currentStartYear != null || currentEndYear != null || !companyName.text.isBlank() || !etStoryContent.text.isBlank() || !jobTitle.text.isBlank()) {
                CustomAlertDialog.getDiscardDialog(this, false, string(com.ralrofen.common.R.string.label_discard_your_changes), {}, {
                    finishPage()
                }).show()
            } else {
                finishPage()
            }
            return
        }
        // Dates are compared only by whether the stored date string contains the chosen year, so
        // the month is not part of this check. The highlight flag is compared with isHighlight ==
        // 1.
        if (oldContent == etStoryContent.text.toString() && jobTitle.text.toString() == vitaeWorkEntity.jobName
            && companyName.text.toString() == vitaeWorkEntity.companyName && (vitaeWorkEntity.jobStartDate?.contains(currentStartYear ?: "") == true) && (vitaeWorkEntity.jobEndDate?.contains(currentEndYear ?: "") == true)
            && isHighLight == (vitaeWorkEntity.isHighlight == 1)
        ) {
            // finish() is called directly here, so FinishCareerEvent is not posted on this path.
            finish()
        } else {
            // Passing saveBtn.isEnabled lets the dialog offer saving. Its first callback triggers
            // the Save click only while the button is enabled, and the second discards the
            // changes.
            CustomAlertDialog.getDiscardDialog(this, saveBtn.isEnabled, null, {
                if (saveBtn.isEnabled) {
                    saveBtn.performClick()
                }
            }, {
                finishPage()
            }).show()
        }
    }

    private fun finishPage() {
        if (showFinishPreviewPage) {
            EventBusHelper.post(FinishCareerEvent())
        }
        finish()
    }
    override fun onBackPressed() {
        backCall()
    }

    /**
     * Returns the index of the first exact string match, or 0 when keyStr is null or absent.
     */
    private fun findPosition(list: List<String>, keyStr: String?): Int {
        list.forEachIndexed { index, item -> if (item == keyStr) return index }
        return 0
    }

    /**
     * Builds the start-month choices from "1" up to a cap. When both years are equal and set, the
     * cap is the end month: with end month "6" the choices are 1..6. A non-numeric end month gives
     * a cap of 1.
     */
    private fun bindStartMonthList(): MutableList<String> {
        val startMonthList = ArrayList<String>()
        var endDesMonth = 12
        if (currentStartYear == currentEndYear && !currentStartYear.isNullOrEmpty() && !currentEndYear.isNullOrEmpty()) {
            endDesMonth = (if (!currentEndMonth.isNullOrEmpty()) currentEndMonth?.toIntOrNull() else 12) ?: 1
        }
        val startTimeCalendar = Calendar.getInstance()
        val month = startTimeCalendar.get(Calendar.MONTH) + 1
        if (startTimeCalendar.get(Calendar.YEAR).toString() == currentStartYear) {
            //今年的月份不超过当前月
            endDesMonth = min(endDesMonth, month)
        }
        for (i in 1..endDesMonth) {
            startMonthList.add(i.toString())
        }
        return startMonthList

    }

    /**
     * Builds years from the current year minus 99 up to the chosen end year, or the current year
     * if no end year is set. If the start month is later than the current month, for example 8
     * against 5, the current year is left out.
     */
    private fun bindStartYearList(): MutableList<String> {
        val array = ArrayList<String>()
        val startTimeCalendar = Calendar.getInstance()
        val endYear = startTimeCalendar.get(Calendar.YEAR)
        val currentMonth = startTimeCalendar.get(Calendar.MONTH) + 1
        var startYear = endYear - 99
        // The !! conversion assumes currentEndYear holds digits whenever it is non-empty.
        var endDesYear = if (!currentEndYear.isNullOrEmpty()) currentEndYear!!.toInt() else endYear
        val startMonth = currentStartMonth?.toIntOrNull() ?: 0
        if (startMonth > currentMonth && endDesYear == startTimeCalendar.get(Calendar.YEAR)) {
            endDesYear = startTimeCalendar.get(Calendar.YEAR) - 1

        }
        for (i in startYear..endDesYear) {
            array.add(i.toString())
        }
        return array
    }

    /**
     * Lower bound: the start month when both years are equal or the start year is the current
     * year, else 1. Upper bound: the current month when either year is the current year, else 12.
     * If the lower bound exceeds the upper one, the range yields an empty list.
     */
    private fun bindEndMonthList(): MutableList<String> {
        val startMonthList = ArrayList<String>()
        val startTimeCalendar = Calendar.getInstance()
        var startDesMonth: Int
        startDesMonth = if (currentStartYear == currentEndYear && !currentStartYear.isNullOrEmpty() && !currentEndYear.isNullOrEmpty() && !currentStartMonth.isNullOrEmpty()) {
            (currentStartMonth?.toIntOrNull() ?: 1)
        } else {
            if (startTimeCalendar.get(Calendar.YEAR).toString() == currentStartYear) {
                (currentStartMonth?.toIntOrNull() ?: 1)
            } else {
                1
            }
        }

        var endDesMonth: Int = if (startTimeCalendar.get(Calendar.YEAR).toString() == currentEndYear) {
            startTimeCalendar.get(Calendar.MONTH) + 1
        } else {
            12
        }
        if (currentStartYear == startTimeCalendar.get(Calendar.YEAR).toString()) {
            endDesMonth = startTimeCalendar.get(Calendar.MONTH) + 1
        }
        for (i in startDesMonth..endDesMonth) {
            startMonthList.add(i.toString())
        }
        return startMonthList
    }

    /**
     * Builds years from the start year up to the current year. If the end month is earlier than
     * the start month, for example 3 against 7, the list begins one year after the start.
     */
    private fun bindEndYearList(): MutableList<String> {
        val array = ArrayList<String>()
        val startTimeCalendar = Calendar.getInstance()
        val endYear = startTimeCalendar.get(Calendar.YEAR)
        var startDesYear: Int = endYear - 99
        if (currentStartYear.isNullOrEmpty()) {
            startDesYear = endYear - 99
        } else {
            startDesYear = currentStartYear!!.toInt()
            if (!currentEndMonth.isNullOrEmpty() && !currentStartMonth.isNullOrEmpty()) {
                if (currentEndMonth!!.toInt() < currentStartMonth!!.toInt()) {
                    startDesYear = currentStartYear!!.toInt() + 1
                }
            }
        }
        var endDesYear = endYear
        val currentMonth = startTimeCalendar.get(Calendar.MONTH) + 1
        val startMonth = currentEndMonth?.toIntOrNull() ?: 0
        // The current year is dropped when the chosen end month lies after the current month.
        if (startMonth > currentMonth && endDesYear == startTimeCalendar.get(Calendar.YEAR)) {
            endDesYear = startTimeCalendar.get(Calendar.YEAR) - 1
        }
        for (i in startDesYear..endDesYear) {
            array.add(i.toString())
        }
        return array
    }


    /**
     * Only the checkbox drawable is updated; isHighLight itself is read when saving and when
     * comparing in backCall.
     */
    private fun bindHighLight() {
        if (isHighLight.not()) {
            tvHighLight.setStartDrawable(com.ralrofen.common.R.drawable.check_box_un)
        } else {
            tvHighLight.setStartDrawable(com.ralrofen.common.R.drawable.check_box_checked)
        }
    }

    private fun bindSaveBtnStatus() {
        // Save is enabled only when the description meets minLimit after leading whitespace is
        // removed and both year titles are non-empty. Month titles are not checked because they
        // always default to "01".
        saveBtn.isEnabled = etStoryContent.text.trimStart().length >= minLimit && startYear.getArrowTitle_2().isNotEmpty() && endYear.getArrowTitle_2().isNotEmpty()
    }

    private fun saveVitaeWork(id: String?) {
        // showLoading is paired with dismissLoading in finallyBlock, which runs for both the save
        // and the update request.
        showLoading()

        val params = HashMap<String, String>()
        params["experience[jobName]"] = jobTitle.text.toString().trimStart()
        params["experience[companyName]"] = companyName.text.toString().trimStart()
        // The description key is sent only when the text has content after leading whitespace is
        // removed.
        if (etStoryContent.text.trimStart().isNotEmpty()) {
            params["experience[jobDescription]"] = etStoryContent.text.toString().trimStart()
        }
        // The month titles are rewritten from the current* fields so the dates built next use the
        // selected month, or "01" if none was selected.
        startMonth.setArrowTitle(currentStartMonth ?: "01")
        endMonth.setArrowTitle(currentEndMonth ?: "01")
        // Dates are sent as year-month-01, using the picker titles. A single-digit picked month
        // stays unpadded, for example year-3-01.
        params["experience[jobStartDate]"] = startYear.getArrowTitle_2().toString() + "-" + startMonth.getArrowTitle_2() + "-01"
        params["experience[jobEndDate]"] = endYear.getArrowTitle_2().toString() + "-" + endMonth.getArrowTitle_2() + "-01"
        if (!id.isNullOrEmpty()) {
            params["experience[id]"] = id
        }
        params["experience[isHighlight]"] = if (isHighLight) "1" else "0"

        // A missing or empty id calls saveVitae; otherwise updateVitae is called with
        // experience[id]. Both show the same pending toast and call finish() without posting
        // FinishCareerEvent.
        if (id.isNullOrEmpty()) {
            ApiService.getApi().saveVitae(params)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this@EditStoryActivity, {
                        val message = string(com.ralrofen.common.R.string.label_info_pending_tips)
                        ToastUtils.textToast(message, toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                        finish()
                    }, finallyBlock = {
                        dismissLoading()
                    }))
        } else {
            ApiService.getApi().updateVitae(params)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this@EditStoryActivity, {
                        val message = string(com.ralrofen.common.R.string.label_info_pending_tips)
                        ToastUtils.textToast(message, toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                        finish()
                    }, finallyBlock = {
                        dismissLoading()
                    }))
        }
    }

}
