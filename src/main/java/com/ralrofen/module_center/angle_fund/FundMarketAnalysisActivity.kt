/*
 * Lets the user edit three market-analysis answers for a fund received through the intent and save
 * them to the server. initView reads the fund, wires the listeners and then fills the fields. Each
 * field's length callback sets one of three flags, and checkSaveBtnState enables the toolbar save
 * button only when all three are true. Saving sends the texts plus the joined url keys; on success
 * it copies them into the fund, posts it on the event bus and closes the screen.
 */
package com.ralrofen.module_center.angle_fund

import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.event.UpdateAngelFundEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

class FundMarketAnalysisActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_fund_market_analysis

    private val etWhyPickIdea: EditText by bind(R.id.etWhyPickIdea)
    private val etWhoCompetitors: EditText by bind(R.id.etWhoCompetitors)
    private val etHowMakeMoney: EditText by bind(R.id.etHowMakeMoney)

    /**
     * Set from toolbar.right in initView; the ?. calls do nothing while it is null.
     */
    private var btnDone: TextView? = null

    /**
     * Replaced in initView; the cast there throws if the extra is missing or of another type.
     */
    private var currentFund = AngleFundResultEntity()

    private var isWhyPickOk = false
    private var isWhoCompetitorOk = false
    private var isHowMakeMoneyOk = false

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click { finish() }

        toolbar.center(string(R.string.label_market_analysis))

        btnDone = toolbar.right(
            text = getString(com.ralrofen.common.R.string.label_save_down),
            font = com.ralrofen.libs.R.font.mm_hind_bold
        )

        currentFund = intent.getSerializableExtra("FUND_ID") as AngleFundResultEntity

        initListener()

        // Runs while all three flags are still false, so the button starts disabled before
        // initContent fills the fields.
        checkSaveBtnState()

        initContent()
    }

    private fun initContent() {
        etWhyPickIdea.setText(currentFund.idea_selection_reason)
        // The threshold matches minCount below, so a 9-character saved reason leaves the flag
        // false.
        isWhyPickOk = currentFund.idea_selection_reason.length >= 10

        etWhoCompetitors.setText(currentFund.competitive_advantage)
        isWhoCompetitorOk = currentFund.competitive_advantage.length >= 10

        etHowMakeMoney.setText(currentFund.revenue_strategy)
        isHowMakeMoneyOk = currentFund.revenue_strategy.length >= 10
    }

    private fun initListener() {
        onTouch(etWhyPickIdea)
        onTouch(etWhoCompetitors)
        onTouch(etHowMakeMoney)
        // The limit callback passes a boolean that is stored in this field's flag, after which the
        // button state is recomputed.
        etWhyPickIdea.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
        }, limit = {
            isWhyPickOk = it
            checkSaveBtnState()
        })
        etWhoCompetitors.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
        }, limit = {
            isWhoCompetitorOk = it
            checkSaveBtnState()
        })
        etHowMakeMoney.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
        }, limit = {
            isHowMakeMoneyOk = it
            checkSaveBtnState()
        })
        btnDone?.click { updateFundAnalysis() }
    }

    private fun updateFundAnalysis() {
        showLoading()
        // Only the keys are sent; keys "a" and "b" become "a,b", and an empty map sends "".
        val ideaList = if (currentFund.url.isNotEmpty()) {
            currentFund.url.keys.joinToString(separator = ",")
        } else {
            ""
        }

        // The texts are read when save is tapped, not from the flags, so any current content is
        // sent.
        ApiService.api.saveFundMarketAnalysis(
            currentFund.fund_id,
            competitive_advantage = etWhoCompetitors.text.toString(),
            idea_selection_reason = etWhyPickIdea.text.toString(),
            revenue_strategy = etHowMakeMoney.text.toString(),
            idea_research = ideaList
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        currentFund.apply {
                            // The fund is changed only after the server succeeds, so on error it
                            // keeps its old values and the screen stays open.
                            competitive_advantage = etWhoCompetitors.text.toString()
                            idea_selection_reason = etWhyPickIdea.text.toString()
                            revenue_strategy = etHowMakeMoney.text.toString()
                        }
                        EventBusHelper.post(UpdateAngelFundEvent(currentFund))
                        finish()
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    onFinish = {
                        dismissLoading()
                    }
                )
            )
    }

    private fun checkSaveBtnState() {
        // The infix and evaluates all three flags and yields true only if each is true.
        val (isAbled, colorRes) = if (
            isWhyPickOk and
            isWhoCompetitorOk and
            isHowMakeMoneyOk
        ) {
            true to com.ralrofen.common.R.color.text_theme
        } else {
            false to com.ralrofen.common.R.color.color_888888
        }
        btnDone?.let {
            it.isEnabled = isAbled
            it.setTextColor(it.context.color(colorRes))
        }
    }

    //处理ScrollView中EditText滚动
    private fun canScroll(editText: EditText): Boolean {
        // True when the text wraps past its visible height, for example 8 lines with maxLines 5.
        return editText.lineCount > editText.maxLines
    }

    private fun onTouch(editText: EditText) {
        editText.setOnTouchListener { view, motionEvent ->
            if (canScroll(editText)) {
                // Stops the scrolling parent from taking the gesture so the EditText can scroll
                // its own content.
                view.parent.requestDisallowInterceptTouchEvent(true)
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    // Hands touch control back to the parent once the finger lifts.
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false lets the EditText still handle the event itself, such as cursor
            // placement and scrolling.
            false
        }
    }
}
