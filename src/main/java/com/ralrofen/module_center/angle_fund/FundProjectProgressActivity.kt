/*
 * Edits a fund's project-progress answers, which are three free-text fields and a yes/no revenue
 * choice, prefilled from the entity passed in the intent, and saves them through the API. Each
 * input has a validity flag, set by the character-count wrappers, the chooser or the prefill, and
 * checkSaveBtnState enables the toolbar save button only when all four flags are true. Back and
 * the toolbar back icon compare the inputs with the entity and ask before discarding changes. On a
 * successful save the entity is updated in place, posted on the event bus, and the screen closes.
 */
package com.ralrofen.module_center.angle_fund

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateAngelFundEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

class FundProjectProgressActivity : BaseActivity() {

    private val etHowMuch by bind<EditText>(R.id.etHowMuch)
    private val etHowLong by bind<EditText>(R.id.etHowLong)
    private val etUserProject by bind<EditText>(R.id.etUserProject)
    private val tvHaveRevenue by bind<TextView>(R.id.tvHaveRevenue)
    private val nestedScrollView by bind<NestedScrollView>(R.id.nest_scroll)
    /**
     * One validity flag per input; checkSaveBtnState needs all four to be true before it enables
     * saving.
     */
    private var isHowMuchOk = false
    private var isHowLongOk = false
    private var isUserProjectOk = false
    private var isHaveRevenueOk = false

    private var currentFund: AngleFundResultEntity = AngleFundResultEntity()
    /**
     * These labels appear in the chooser and are also the exact strings stored in revenue_status.
     */
    private val haveRevenueList = arrayOf("Yes", "No")

    /**
     * Current revenue answer; showSaveDialog compares it with revenue_status, and it is sent on
     * save.
     */
    private var haveRevenueStr = ""
    /**
     * Assigned from toolbar.right in initView before initListener and checkSaveBtnState use it.
     */
    private var btnDone: TextView? = null

    override fun getLayoutId() = R.layout.activity_fund_project_progress
    override fun initView() {
        toolbar.apply {
            left(CommonR.drawable.icon_back).click {
                showSaveDialog()
            }
            center(text = string(R.string.label_project_progress))
            btnDone = right(getString(CommonR.string.label_save_down), font = LibsR.font.mm_hind_bold)
        }
        // The caller must put the entity under "FUND_ID"; a missing extra makes this non-null cast
        // throw.
        currentFund = intent.getSerializableExtra("FUND_ID") as AngleFundResultEntity

        // Listeners are attached before the fields are filled; initContent assigns the flags
        // directly and does not call checkSaveBtnState itself.
        initListener()
        checkSaveBtnState()
        initContent()
    }

    override fun onBackPressed() {
        showSaveDialog()
    }

    private fun showSaveDialog() {
        // The comparison is exact text equality, so "abc" in the entity against "abc " in the
        // field counts as a change and brings up the dialog.
        val isNoChanged = currentFund.progress_status == etHowMuch.text.toString() &&
                currentFund.work_duration_fulltime == etHowLong.text.toString() &&
                currentFund.product_usage == etUserProject.text.toString() &&
                currentFund.revenue_status == haveRevenueStr
        if (isNoChanged) {
            finish()
            return
        }
        // Only the right (discard) button closes the screen; cancel leaves the edits in place.
        CustomAlertDialog(
            activity = this,
            message = string(CommonR.string.label_discard_your_changes),
            rightText = string(CommonR.string.label_discard),
            leftText = string(CommonR.string.label_cancel),
            rightTextBold = true,
            rightBtnClick = {
                finish()
            }
        ).show()
    }

    private fun initContent() {
        etHowMuch.setText(currentFund.progress_status)
        // Prefilled text shorter than 10 characters starts out invalid, matching the wrappers'
        // minCount.
        isHowMuchOk = currentFund.progress_status.length >= 10

        etHowLong.setText(currentFund.work_duration_fulltime)
        isHowLongOk = currentFund.work_duration_fulltime.length >= 10
        // While etHowLong has focus the scroll view is asked not to intercept touches; nothing
        // here sets this back to false.
        etHowLong.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }
        }

        etUserProject.setText(currentFund.product_usage)
        isUserProjectOk = currentFund.product_usage.length >= 10

        haveRevenueStr = currentFund.revenue_status
        tvHaveRevenue.text = haveRevenueStr
        // An empty stored status counts as unanswered.
        isHaveRevenueOk = haveRevenueStr.isNotEmpty()
    }

    private fun initListener() {
        onTouch(etHowMuch)
        onTouch(etUserProject)
        onTouch(etHowLong)
        // The first two fields allow 10 to 1000 characters and product usage allows 10 to 100;
        // each limit callback stores its boolean as that field's flag and rechecks the button.
        etHowMuch.wrapperContent(
            c = this,
            config = {
                minCount = 10
                maxCount = 1000
                alwaysShow = true
            },
            limit = {
                isHowMuchOk = it
                checkSaveBtnState()
            }
        )
        etHowLong.wrapperContent(
            c = this,
            config = {
                minCount = 10
                maxCount = 1000
                alwaysShow = true
            },
            limit = {
                isHowLongOk = it
                checkSaveBtnState()
            }
        )
        etUserProject.wrapperContent(
            c = this,
            config = {
                minCount = 10
                maxCount = 100
                alwaysShow = true
            },
            limit = {
                isUserProjectOk = it
                checkSaveBtnState()
            }
        )

        btnDone?.click {
            updateFundAnalysis()
        }

        // The chosen value always comes from haveRevenueList, so the revenue flag becomes true.
        findViewById<View>(R.id.llHaveRevenue).click {
            showDataChooseDialog(
                title = string(R.string.label_fund_have_revenue_title)
            ) {
                haveRevenueStr = it
                tvHaveRevenue.text = haveRevenueStr
                isHaveRevenueOk = true
                checkSaveBtnState()
            }
        }
    }

    private fun showDataChooseDialog(
        title: String,
        onItemClick: (String) -> Unit = {}
    ) {
        // The current answer preselects its row, e.g. "No" gives index 1, while an empty or
        // unknown value gives -1.
        BottomSingleChooseDialog(
            activity = this,
            list = haveRevenueList.toMutableList(),
            currentChoose = haveRevenueList.indexOf(haveRevenueStr),
            title = title
        ) { position ->
            onItemClick(haveRevenueList[position])
        }.show()
    }

    private fun updateFundAnalysis() {
        showLoading()
        // The keys of the url map are joined with commas, e.g. keys a and b give "a,b"; an empty
        // map sends an empty string.
        var urls = ""
        if (currentFund.url.isNotEmpty())
            urls = currentFund.url.keys.joinToString(",")

        ApiService.api.saveFundProjectProgress(
            fundId = currentFund.fund_id,
            productUsage = etUserProject.text.toString(),
            progressStatus = etHowMuch.text.toString(),
            revenueStatus = haveRevenueStr,
            workDuration = etHowLong.text.toString(),
            url = urls
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                inspectionSuccess = {
                    currentFund.apply {
                        // The entity changes only after the server succeeds, so after a failed
                        // save showSaveDialog still sees unsaved changes.
                        product_usage = etUserProject.text.toString()
                        progress_status = etHowMuch.text.toString()
                        revenue_status = haveRevenueStr
                        work_duration_fulltime = etHowLong.text.toString()
                    }
                    EventBusHelper.post(UpdateAngelFundEvent(currentFund))
                    finish()
                },
                inspectionFail = {
                    ToastUtils.textToast(it.message)
                },
                complete = {
                    dismissLoading()
                }
            ))
    }

    private fun checkSaveBtnState() {
        // A valid form pairs enabled with the theme text color, and otherwise the pair is disabled
        // with grey.
        val enabledAndColor = if (isHowMuchOk && isHowLongOk && isUserProjectOk && isHaveRevenueOk) {
            Pair(true, CommonR.color.text_theme)
        } else {
            Pair(false, CommonR.color.color_888888)
        }
        val (enabled, colorResId) = enabledAndColor
        btnDone?.apply {
            isEnabled = enabled
            setTextColor(context.color(colorResId))
        }
    }

    private fun canScroll(editText: EditText): Boolean {
        // True when the text wraps past maxLines, so the field has hidden lines of its own to
        // scroll.
        return editText.lineCount > editText.maxLines
    }

    private fun onTouch(editText: EditText) {
        editText.setOnTouchListener { view, event ->
            // 当EditText 能够滚动时，则不让ScrollView 拦截事件
            if (canScroll(editText)) {
                // The parent stops intercepting only while the field can scroll, and releases on
                // ACTION_UP so the next gesture can scroll the page.
                view.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement.
            false
        }
    }
}
