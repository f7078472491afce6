/*
 * Lets the signed-in user edit their favorite quote and its short author line, then upload the
 * change. initView fills both fields from the cached user, and every edit copies the text into
 * moreInfoContent or moreInfoSmallerContent and re-runs checkSaveBtn. Saving goes through saveInfo
 * and updateMoreInfo. On success, the cached user is updated, an UpdateMoreInfoStoryEvent is
 * posted and the screen closes. The toolbar back icon and the system back button both go through
 * backCall.
 */
package com.ralrofen.module_center.quotes

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import com.ralrofen.common.R as common_R
import com.ralrofen.libs.R as LibsR

@Route(path = "/tabAppCenter/quotes_edit")
class QuotesEditActivity : BaseActivity() {

    companion object {
        const val MIN_INPUT_LENGTH = 20
        const val MAX_INPUT_LENGTH = 2000
        const val MAX_AUTHOR_LENGTH = 50
    }

    private val etContent: EditText by bind(R.id.ce_text)
    private val tvTitleFor: TextView by bind(R.id.tvTitleFor)
    private val etAuthor: EditText by bind(R.id.et_author)
    private val clQuotes: ConstraintLayout by bind(R.id.cl_quotes)
    private val svQuotes: ScrollView by bind(R.id.sv_quotes)

    private var btnDone: TextView? = null
    /**
     * Sent as the server's categoryName and carried in the posted event.
     */
    private var moreInfoStoryType = "favoriteQuotes"
    private var moreInfoContent = "" //更多名言
    private var oldMoreInfoContent = ""
    private var moreInfoSmallerContent = "" //名言小标题
    private var oldMoreInfoSmallerContent = ""
    /**
     * Read while the activity is constructed, so a missing user throws here.
     */
    private var userInfo: UserEntity = UserManager.getInstance().user!!

    override fun getLayoutId() = R.layout.activity_quotes_edit

    override fun onBackPressed() {
        backCall()
    }

    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(common_R.drawable.icon_back).click {
            backCall()
        }
        btnDone = toolbar.right(getString(common_R.string.label_save_down), font = LibsR.font.mm_hind_medium)
        btnDone?.click {
            saveInfo()
        }
        moreInfoSmallerContent = userInfo.myFavoriteDailyQuotes.smallerContent
        etAuthor.setText(moreInfoSmallerContent)
        etAuthor.wrapperContent(
            this,
            {
                minCount = 0
                maxCount = MAX_AUTHOR_LENGTH
                alwaysShow = true
            },
            { content ->
                moreInfoSmallerContent = content.toString()
                checkSaveBtn()
                true
            }
        )
        etAuthor.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                etAuthor.isFocusable = false
                etAuthor.isFocusableInTouchMode = false
            }
            etAuthor.isFocusable = true
            etAuthor.isFocusableInTouchMode = true
            false
        }
        // Kept as one instance so the same listener can be removed when the keyboard hides. While
        // it is registered, each layout pass scrolls the author field's bottom into view.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            svQuotes.smoothScrollTo(0, etAuthor.bottom)
        }
        observeKeyboardChange { isVisible ->
            if (isVisible) {
                clQuotes.setPadding(0, 0, 0, 10.dp.toInt())
                etAuthor.viewTreeObserver.addOnGlobalLayoutListener(listener)
            } else {
                clQuotes.setPadding(0, 0, 0, 5.dp.toInt())
                etAuthor.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        // Taken after the field is filled, so backCall compares against the loaded text.
        oldMoreInfoSmallerContent = moreInfoSmallerContent
        etAuthor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Strips newlines, so a pasted "a\nb" becomes "ab" with the caret at the end. The
                // setText call fires this callback again, but the text has no newline left, so it
                // stops there.
                if (s.toString().contains("\n")) {
                    val replace = s.toString().replace("\n", "")
                    etAuthor.setText(replace)
                    etAuthor.setSelection(replace.length)
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        moreInfoContent = userInfo.myFavoriteDailyQuotes.content //更多名言
        // Baseline for the unsaved-changes check in backCall.
        oldMoreInfoContent = moreInfoContent
        etContent.setText(moreInfoContent)
        etContent.setBackgroundResource(common_R.drawable.shape_input_bg_round_0)
        etContent.setHintTextColor(etContent.color(common_R.color.text_hint_color))
        etContent.wrapperContent(
            this,
            {
                minCount = MIN_INPUT_LENGTH
                maxCount = MAX_INPUT_LENGTH
            },
            { content ->
                moreInfoContent = content.toString()
                checkSaveBtn()
                true
            })
        etContent.fixScrollClash()
        // Runs once with the loaded values, so the button starts disabled until something differs
        // from the stored user.
        checkSaveBtn()
    }

    private fun backCall() {
        val content = etContent.text.toString().trim()
        val author = etAuthor.text.toString().trim()
        // && binds tighter than ||, so the dialog shows when the content changed and is not empty,
        // or when the author is not empty and changed. Clearing a field to empty does not count as
        // a change. The trimmed text is compared to the untrimmed baseline, so a loaded value with
        // trailing spaces counts as changed.
        if (oldMoreInfoContent != content && content.isNotEmpty() || author.isNotEmpty() && oldMoreInfoSmallerContent != author) {
            // The right action saves only when the save button is enabled. The left action closes
            // without saving.
            CustomAlertDialog.getDiscardDialog(this, btnDone?.isEnabled ?: false, rightAction = {
                if (btnDone?.isEnabled == true) {
                    btnDone?.performClick()
                }
            }, leftAction = {
                finish()
            }).show()
        } else {
            finish()
        }
    }

    private fun checkSaveBtn() {
        // Compares against the stored user, not the old* snapshots, so typing a value back to its
        // original disables saving.
        val isEnable = moreInfoContent != userInfo.myFavoriteDailyQuotes.content
                || moreInfoSmallerContent != userInfo.myFavoriteDailyQuotes.smallerContent
        // With MIN_INPUT_LENGTH 20, 19 non-space characters after trimming keep the button
        // disabled.
        val isEnableContent = etContent.text.toString().trim().length >= MIN_INPUT_LENGTH
        //作者内容不全是空格回车时 可以保存
        val input = etAuthor.text.toString()
        // An empty author is allowed, but one made only of whitespace such as "   " blocks saving.
        val blankInput = input.isNotEmpty() && input.isBlank()
        val bool = isEnable && isEnableContent && !blankInput
        btnDone?.let {
            it.isEnabled = bool
            if (bool) {
                it.setTextColor(it.context.color(common_R.color.text_theme))
            } else {
                it.setTextColor(it.context.color(common_R.color.color_888888))
            }
        }
    }

    private fun saveInfo() {
        // Form keys use bracket notation for the nested moreInfoData fields. Each whitespace
        // character in the author line is sent as a single space, so "a\tb" is sent as "a b". The
        // cached user and the event still get the unconverted strings.
        val repInfo = mapOf(
            "categoryName" to moreInfoStoryType,
            "moreInfoData[content]" to moreInfoContent.cleanString(),
            "moreInfoData[smallerContent]" to moreInfoSmallerContent.replace(Regex("\\s|\t|\r|\n"), " ")
        )
        updateMoreInfo(repInfo) {
            val moreInfoStory = userInfo.myFavoriteDailyQuotes
            moreInfoStory.content = moreInfoContent
            moreInfoStory.smallerContent = moreInfoSmallerContent
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(
                UpdateMoreInfoStoryEvent(
                    moreInfoStoryType,
                    moreInfoContent,
                    moreInfoSmallerContent
                )
            )
            finish()
        }
    }

    /**
     * Shows loading, runs the request with RxUtil.ioMain, shows any error message as a toast and
     * dismisses loading on completion. The ok callback receives the response attachments, which
     * saveInfo ignores.
     */
    private fun updateMoreInfo(info: Map<String, String>, ok: (MutableList<AttachmentEntity>) -> Unit) {
        showLoading()
        ApiService.api.updateMoreInfo(info).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                ok(it.attachments)
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only etContent is passed in the view list; the touch then continues through normal
        // dispatch.
        this.hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }
}
