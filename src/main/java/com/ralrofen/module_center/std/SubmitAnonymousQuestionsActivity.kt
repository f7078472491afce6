/*
 * Shows a form for asking an anonymous question with a category, optional details and two toggles,
 * then posts it to the server. On start the loading view is shown, listeners are wired and the
 * category list is fetched. The content view appears once that fetch ends, with the first kept
 * category as the default. The save button is enabled only at 15 or more trimmed characters.
 * Submitting posts an event and closes the screen, opening the details screen first when the AI
 * toggle is on.
 */
package com.ralrofen.module_center.std

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.StdAddQuestion
import com.ralrofen.common.data.entity.StdTypeEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.displayUnderlineWithClickableText
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/std_submit")
class SubmitAnonymousQuestionsActivity : BaseActivity() {
    private val ivFinish by bind<ImageView>(R.id.ivFinish)
    private val saveBtn by bind<Button>(R.id.saveBtn)
    private val additionalDetailsInput by bind<EditText>(R.id.additionalDetailsInput)
    private val questionInput by bind<EditText>(R.id.questionInput)
    /**
     * The category picker is bound to the view id currentPassword.
     */
    private val selectCategory by bind<DownArrowItem>(R.id.currentPassword)
    private val notifyTip by bind<ImageView>(R.id.notifyTip)
    private val tvNotifyTip by bind<TextView>(R.id.tv_notifyTip)
    private val aiReply by bind<ImageView>(R.id.ai_reply)
    private val tvAiReply by bind<TextView>(R.id.tv_ai_reply)
    private val questionInputLimit by bind<TextView>(R.id.questionInputLimit)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val askedDescribeTip by bind<TextView>(R.id.askedDescribeTip)
    private val tvTopTitle by bind<TextView>(R.id.tvTitle)
    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)

    override fun getLayoutId(): Int = R.layout.activity_submit_anonymous_questions

    /**
     * Categories from the server, minus entries with id "0". showStdType builds its labels from
     * this list in the same order, so dialog indexes map straight back to entries.
     */
    private var stdTypeData: MutableList<StdTypeEntity> = mutableListOf()
    /**
     * Stays null until getStdType succeeds; a null value is sent through defaultStr as the
     * category id.
     */
    private var currentStdType: StdTypeEntity? = null

    override fun initView() {
        dataLoading.showLoading()

        ivFinish.click { showBackDialog() }
        saveBtn.click { askAnonymously() }
        // Stays disabled until bindActionStatus counts at least 15 trimmed characters.
        saveBtn.isEnabled = false
        // The second lambda runs on content changes and re-evaluates the save button; the first
        // sets the counter limits of 2000 and 15.
        questionInput.wrapperContent(this, {
            maxCount = 2000
            minCount = 15
            alwaysShow = true
            ignoreConstraints = true
        }, {
            bindActionStatus()
            true
        })
        questionInput.fixScrollClash()
        additionalDetailsInput.fixScrollClash()
        questionInput.keepOriginTextSize(14f)
        additionalDetailsInput.keepOriginTextSize(14f)
        // Both toggles start on. askAnonymously sends their selected state as "1" or "0".
        notifyTip.isSelected = true
        aiReply.isSelected = true

        notifyTip.click { notifyTip.isSelected = !notifyTip.isSelected }
        // Tapping a label delegates to its icon, so text and icon flip the same state.
        tvNotifyTip.click { notifyTip.performClick() }
        aiReply.click { aiReply.isSelected = !aiReply.isSelected }
        tvAiReply.click { aiReply.performClick() }

        selectCategory.llContentView.click { showStdType() }
        questionInputLimit.gone()
        // Highlight the question input when it loses focus while shorter than 15 characters
        questionInput.setOnFocusChangeListener { _, b ->
            questionInput.setBackgroundResource(if (b || questionInput.text.toString().length >= 15) com.ralrofen.common.R.drawable.shape_fps_input_stroke else com.ralrofen.common.R.drawable.shape_edittext_not_state)
        }

        // The customer service phrase inside the description is clickable and opens the feedback
        // screen.
        askedDescribeTip.displayUnderlineWithClickableText(
            string(R.string.label_frequently_asked_std_q_a_describe),
            string(com.ralrofen.common.R.string.label_customer_service)
        ) {
            go("/setting/feedback")
        }

        // Tapping the title scrolls the form back to the top.
        tvTopTitle.click { nsvRoot.scrollTo(0, 0) }

        // Runs after showLoading at the top of initView, because its doFinish switches to the
        // content view whether the fetch succeeds or fails.
        getStdType()
    }

    private fun bindActionStatus() {
        // Uses the trimmed length. For example, five spaces plus "hello" gives 5, which keeps the
        // button disabled.
        val length = questionInput.text.trim().toString().length
        if (length != 0 && length < 15) {
            questionInputLimit.gone()
        } else {
            questionInputLimit.gone()
        }

        // For example, 14 characters leaves the button disabled and 15 enables it.
        saveBtn.isEnabled = length >= 15
    }

    private fun askAnonymously() {
        // The indicator is dismissed in doFinish, however the request ends.
        showLoading()
        // Arguments go in this order: question, details, tip flag, AI flag, category id.
        ApiService.api.stdAddQuestion(
            questionInput.text.toString().trim(),
            additionalDetailsInput.text.toString().trim(),
            if (notifyTip.isSelected) "1" else "0",
            if (aiReply.isSelected) "1" else "0", defaultStr(currentStdType?.id)
        ).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<IntEntity>(
                    this,
                    success = { data ->
                        EventBusHelper.post(StdAddQuestion())
                        if (aiReply.isSelected) {
                            // The returned id is passed as the question_id string. The details
                            // screen opens only when AI reply is selected, and this screen
                            // finishes in both cases.
                            go("/tabAppCenter/std_details") { withString("question_id", data.id.toString()) }
                        }
                        finish()
                    },
                    doFinish = { dismissLoading() })
            )
    }

    private fun getStdType() {
        // On success, entries with id "0" are dropped before the first remaining entry becomes the
        // default. On error, the message is shown as a toast and the screen closes.
        ApiService.api.stdTypes()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<StdTypeEntity>>(this, success = {
                stdTypeData = it as MutableList<StdTypeEntity>
                stdTypeData.removeAll { type -> type.id == "0" }
                currentStdType = stdTypeData.first()
                selectCategory.setArrowTitle(defaultStr(currentStdType?.word))
            }, error = {
                ToastUtils.textToast(it.message)
                finish()
            }, doFinish = {
                dataLoading.showContentView()
            }))
    }

    private fun showStdType() {
        // Labels are built in stdTypeData order, so the index the dialog returns picks the
        // matching entry. indexOf yields -1 when currentStdType is not in the list.
        val choice = arrayListOf<String>()
        stdTypeData.forEach {
            choice.add(it.word)
        }
        BottomSingleChooseDialog(this,
            choice,
            stdTypeData.indexOf(currentStdType),
            string(R.string.label_select_category),
            {
                // For an out-of-range index, getOrNull sets currentStdType to null instead of
                // throwing.
                currentStdType = stdTypeData.getOrNull(it)
                selectCategory.setArrowTitle(defaultStr(currentStdType?.word))
            }).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back goes through the same confirmation as the close icon.
        showBackDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Each touch is first passed to hideInputWhenTouchOtherView with both inputs, then
        // dispatched as usual.
        hideInputWhenTouchOtherView(this, ev, mutableListOf(additionalDetailsInput, questionInput))
        return super.dispatchTouchEvent(ev)
    }

    private fun showBackDialog() {
        // Only the question field is checked, so text typed only in additional details closes the
        // screen without asking. A question of only whitespace counts as empty.
        if (questionInput.text.trim().toString().isNotEmpty()) {
            CustomAlertDialog(
                this, message = "ARE YOU SURE YOU WANT TO DISCARD YOUR POST?",
                firstBtnStr = "CANCEL",
                secondBtnStr = "DISCARD",
                secondBtnAction = { finish() },
                firstBtnAction = {},
            ).show()
        } else {
            finish()
        }
    }
}
