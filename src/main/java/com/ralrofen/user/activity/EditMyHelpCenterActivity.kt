/*
 * Lets the user edit their help-center text and choose one of two help types, then sends both to
 * the server. initView reads the earlier text from the intent extra and the earlier type from
 * HelpCenterManager. Every text change or tab click reruns changeSaveEnable, which decides whether
 * the toolbar save button is active. A successful save writes the new values back to
 * HelpCenterManager and posts UpdateHelpCenterEvent, and leaving with unsaved edits asks for
 * confirmation first.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateHelpCenterEvent
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

@Route(path = "/user/editMyHelpCenter")
class EditMyHelpCenterActivity : BaseActivity() {
    /**
     * Baseline values that the current input is compared against. An oldType of 0 means no type is
     * stored, and it matches neither tab constant, so selecting either tab counts as a type
     * change.
     */
    private var oldContent = ""
    private var oldType = 0
    private lateinit var rightSave: TextView
    private val helpCenterContent by bind<EditText>(R.id.et_help_center)
    private val tvAskForHelp by bind<TextView>(R.id.tvAskForHelp)
    private val tvOfferHelp by bind<TextView>(R.id.tvOfferHelp)

    companion object {
        // Used both as the text wrapper's minimum count and by changeSaveEnable, which checks it
        // against the trimmed length.
        const val MIN_TEXT_COUNT = 50

        const val TYPE_ASK_FOR_HELP = 1

        const val TYPE_OFFER_HELP = 2
    }

    override fun getLayoutId() = R.layout.activity_edit_my_help_center

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
        rightSave = toolbar.right(getString(R.string.label_save_up), 0, Rect(0, 0, 13, 0)).apply {
            setLetterSpacing(0.07f)
            textSize = 16f
            typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
            // The button starts disabled, and only changeSaveEnable turns it on once the input
            // qualifies.
            isEnabled = false
            setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
        }
        rightSave.click { updateHelpCenter() }

        // A missing extra becomes an empty string, and initContent then leaves the field empty.
        oldContent = intent.getStringExtra("HELP_CENTER_CONTENT") ?: ""

        initContent()
        helpCenterContent.wrapperContent(this, {
            it.minCount = MIN_TEXT_COUNT
            it.maxCount = 2000
            it.padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, { changeSaveEnable(); true }, { changeSaveEnable() })

        // The type is read once here and never refreshed, because the screen finishes after a
        // save.
        oldType = HelpCenterManager.instance.userHelpData.value?.type ?: 0
        tvAskForHelp.apply {
            // If the stored type is 0, neither tab starts selected.
            isSelected = (HelpCenterManager.instance.userHelpData.value?.type ?: 0) == TYPE_ASK_FOR_HELP
            click {
                // Clicking the already selected tab leaves it selected and only clears the other
                // tab, so after any click exactly one tab is selected.
                if (!isSelected) {
                    isSelected = true
                }
                tvOfferHelp.isSelected = false
                changeSaveEnable()
            }
        }
        tvOfferHelp.apply {
            isSelected = (HelpCenterManager.instance.userHelpData.value?.type ?: 0) == TYPE_OFFER_HELP
            click {
                if (!isSelected) {
                    isSelected = true
                }
                tvAskForHelp.isSelected = false
                changeSaveEnable()
            }
        }
    }

    private fun initContent() {
        if (oldContent.isNotEmpty()) {
            helpCenterContent.setText(oldContent)
        }
    }

    private fun changeSaveEnable() {
        // When neither tab is selected, this falls back to TYPE_OFFER_HELP, but typeIsValid stays
        // false and keeps saving blocked.
        val helpType = if (tvAskForHelp.isSelected) TYPE_ASK_FOR_HELP else TYPE_OFFER_HELP
        val helpContent = helpCenterContent.text.toString().trim()
        // For example, 49 trimmed characters disable saving. With 60 unchanged characters and the
        // type switched from 1 to 2, saving is enabled.
        val helpIsValid = helpContent.length >= MIN_TEXT_COUNT
        val contentIsChanged = helpContent != oldContent
        val typeIsChanged = helpType != oldType
        val typeIsValid = tvAskForHelp.isSelected || tvOfferHelp.isSelected
        // Saving needs enough text, a chosen type and a change to either of them
        val enable = helpIsValid && typeIsValid && (contentIsChanged || typeIsChanged)
        if (enable) {
            rightSave.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        } else {
            rightSave.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
        }
        rightSave.isEnabled = enable
    }

    private fun updateHelpCenter() {
        // The type is sent as the string "1" or "2", and the same string is parsed back with toInt
        // for the cached entity.
        val typeValue = if (tvAskForHelp.isSelected) "$TYPE_ASK_FOR_HELP" else "$TYPE_OFFER_HELP"
        val map = mapOf(
            "help" to helpCenterContent.text.toString().trim(),
            "type" to typeValue
        )
        // The success and error callbacks both dismiss the loading state, and the screen itself is
        // closed from the complete callback.
        showLoading()
        ApiService.api.updateUserHelpCenter(map)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
                ToastUtils.textToast(
                    com.ralrofen.common.R.string.reviewed_change_tips,
                    level = ToastUtils.TOAST_LEVEL_SUCCESS,
                    textSize = 15f,
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                )
                HelpCenterManager.instance.userHelpData.value =
                    HelpCenterEntity(
                        helpContent = helpCenterContent.text.toString().trim(),
                        helpType = typeValue.toInt()
                    )
                EventBusHelper.post(UpdateHelpCenterEvent())
                dismissLoading()
            }, error = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }, complete = { finish() }))
    }

    private fun showBackDialog() {
        val content = helpCenterContent.text.toString()
        // This uses the untrimmed text, and blank text never counts as a change, so clearing the
        // field to whitespace leaves without a prompt.
        val hasContentChanged = oldContent != content &&
                content.isNotBlank()
        // Having no tab selected is not treated as a type change.
        val typeChanged = (tvAskForHelp.isSelected || tvOfferHelp.isSelected) &&
                oldType != if (tvAskForHelp.isSelected) TYPE_ASK_FOR_HELP else TYPE_OFFER_HELP
        if (hasContentChanged || typeChanged) {
            // Confirming with discard finishes the screen, while cancel does nothing and keeps the
            // user editing.
            CustomAlertDialog(
                context = this,
                content = string(com.ralrofen.common.R.string.companion_request_cancel_content),
                cancel = string(com.ralrofen.common.R.string.label_cancel),
                confirm = string(com.ralrofen.common.R.string.label_discard),
                cancelCallback = { },
                callback = { finish() }
            ).show()
        } else {
            finish()
        }
    }

    /**
     * The toolbar back icon also calls this method, so both exits pass through the unsaved-changes
     * check.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Hides the keyboard when a touch lands outside the text field, and the event is still
        // passed on to normal dispatch.
        this.hideInputWhenTouchOtherView(ev, mutableListOf(helpCenterContent))
        return super.dispatchTouchEvent(ev)
    }
}
