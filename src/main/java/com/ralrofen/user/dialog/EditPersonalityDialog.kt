/*
 * Shows a fullscreen editor for a personality text and a wrapping grid of personality tags loaded
 * from TypeConfig. The tag selection is held as one Long bit mask. Tag clicks and text edits both
 * feed btnEnableState, which enables Done only when something differs from the starting values, a
 * tag is checked and the text is empty or long enough. Done passes the trimmed text and the mask
 * to the caller's callbacks and closes. Back either closes at once or opens one of three
 * confirmation dialogs, depending on what changed.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * The starting text and starting mask (select) form the baseline that btnEnableState and backCall
 * compare against. onSaveCallback and onSaveTagCallBack run only from the Done button. A
 * contentHeight above zero overrides the editor's layout height, and the default -1 keeps the
 * layout's own height.
 */
class EditPersonalityDialog(
    private val activity: FragmentActivity,    //activity
    private val title: String = "",   //条目名称
    private val limitLength: Int = 200,   //最多多少字
    private val minLimitLength: Int = 10,    //最少多少字
    private val content: String = "",   //初始内容
    private val contentHint: String = "",    //提示文案
    private val contentHeight: Int = -1,     //内容高度
    private val titleGravity: Int = Gravity.START,   //标题居中方式
    private val onSaveCallback: ((String) -> Unit)? = null,   //保存回调
    private val onCancelCallback: ((String) -> Unit)? = null,  //取消回调
    private var isNeedDoneToast: Boolean = true,   //是否需要保存显示Toast
    private val nextLineTitle: Boolean = false,  //标题独占一行
    private val onSaveTagCallBack:((Long) -> Unit)? = null,
    private val select:Long = 0,
    ) : Dialog(activity, LibsR.style.fullscreen_dialog) {

    /** The personality editor's names: the text's save / leave callbacks and the chosen personality key. */
    constructor(
        context: FragmentActivity, title: String, maxLines: Int, minLength: Int, originContent: String, hintContent: String,
        textWatcher: (String) -> Unit, cleanerListener: (String) -> Unit, onPersonalitySelected: (Int) -> Unit, personality: Int,
    ) : this(context, title, maxLines, minLength, originContent, hintContent, onSaveCallback = textWatcher,
        onCancelCallback = cleanerListener, onSaveTagCallBack = { onPersonalitySelected(it.toInt()) }, select = personality.toLong())

    private val scrollView by bind<ScrollView>(R.id.scroll_view)
    private val etContent by bind<EditText>(R.id.et_content)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val constraint by bind<ConstraintLayout>(R.id.constraint)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val btnDone by bind<TextView>(R.id.btnDone)

    private val flowLayout by bind<FlowLayout>(R.id.personalityFlowLayout)
    private val tvSelectNum by bind<TextView>(R.id.tv_select_num)
    /**
     * Equals select for the dialog's whole life: it is copied once in initView and never
     * reassigned, so backCall can tell whether the dialog opened with no tags.
     */
    private var currentSelectedKey = 0L //选中的key
    /**
     * Number of checkboxes found checked by the last resetAllTag pass. It stays 0 until the first
     * pass, which runs at open only when select is non-zero and otherwise on the first tag click.
     */
    private var checkCount=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView uses the bound views, so the layout is set before it runs.
        val dialogView = View.inflate(context, R.layout.dialog_edit_personality, null)
        setContentView(dialogView)
        initView()
        tvTitle.text = title
        tvTitle.gravity = titleGravity
        tvTitle.click { // 标题被点击了
            scrollView.scrollTo(0,0)
        }
        window?.apply {
            // The keyboard stays hidden at open, and when it appears the window pans instead of
            // resizing.
            setSoftInputMode(SOFT_INPUT_ADJUST_PAN or SOFT_INPUT_STATE_HIDDEN)
            applyImmersion(true)
        }
        dialogView.fixInsetsByPadding()
        etContent.wrapperContent(context, {
            maxCount = limitLength
            minCount = minLimitLength
            alwaysShow = true
        })
        etContent.setOnTouchListener(SolveEditTextScrollClash(etContent))

        // Tapping the root view hides the keyboard for etContent.
        dialogView.click { hiddenInputMethod(context, etContent) }
    }

    /**
     * Live bit mask of chosen tags: a click adds the tag's key when it shares no bit with the
     * mask, subtracts it otherwise, and key 0 resets the mask to 0.
     */
    private var selectedKey = 0L
    /**
     * Copy of selectedKey taken at the end of each resetAllTag. Done reports this value and
     * backCall checks it, so it lags selectedKey until the first pass.
     */
    private var selectedId: Long = 0
    private fun initView() {
        currentSelectedKey = select
        selectedKey = currentSelectedKey
        flowLayout.fixInsetsByPadding()
        // Example: with selectedKey 6, a click on key 4 finds 4 and 6 = 4, so the key is removed
        // and the mask becomes 2. A click on key 1 finds 1 and 6 = 0, so the mask becomes 7. Each
        // click then redraws every checkbox and re-evaluates Done.
        initFlowLayout { view ->
            var key = view.getTag(CommonR.id.tagKey) as Long
            if (includeKey(key)) {
                selectedKey -= key
            } else {
                selectedKey += key
            }
            // Key 0 means no tags: whichever branch ran, the mask is cleared, and includeKey then
            // reports only the 0 tag as checked.
            if (key==0L){
                selectedKey=0
            }
            resetAllTag()
            btnEnableState()

        }
        // Tags are inflated unchecked, so a non-zero starting mask needs a pass to tick them. With
        // a zero mask no pass runs here.
        if (selectedKey != 0L) {
            resetAllTag()
        }
        // Moves the title below the back arrow and constrains it start-to-end across the parent,
        // instead of keeping it on the arrow's row.
        if (nextLineTitle) {
            val layoutParams = tvTitle.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToBottom = ivBack.id
            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            tvTitle.layoutParams = layoutParams
        }
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                btnEnableState()
            }
        })
        // Set after the watcher is attached, so the initial text already runs btnEnableState.
        etContent.setText(content)
        etContent.hint = contentHint
        if (contentHeight > 0) {
            etContent.layoutParams.height = contentHeight
        }
        ivBack.click { backCall() }
        btnDone.click {
            // The text is trimmed here, while the length checks elsewhere count untrimmed
            // characters.
            onSaveCallback?.invoke(etContent.text.trim().toString())
            // Reports selectedId, which is the mask as of the last resetAllTag pass.
            onSaveTagCallBack?.invoke(selectedId)
            if (isNeedDoneToast)
                ToastUtils.textToast(string(CommonR.string.label_info_pending_tips), level = ToastUtils.TOAST_LEVEL_SUCCESS)
            dismiss()
        }

        // Kept in one variable so the same instance can be removed when focus leaves. While it is
        // attached, every layout pass scrolls the editor's bottom into view.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            scrollView.smoothScrollTo(0,etContent.bottom)
        }
        // A 300dp bottom padding while the keyboard is shown leaves room to scroll the editor
        // above it, and 40dp is used otherwise. The focus listener below sets the same values.
        activity.observeKeyboardChange {
            if (it) {
                constraint.setPadding(0, 0, 0, 300.getDp().toInt())
            } else {
                constraint.setPadding(0, 0, 0, 40.getDp().toInt())
            }
        }
        etContent.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                constraint.setPadding(0, 0, 0, 300.getDp().toInt())
                etContent.viewTreeObserver.addOnGlobalLayoutListener(listener)
            } else {
                constraint.setPadding(0, 0, 0, 40.getDp().toInt())
                etContent.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }
        btnEnableState()
    }

    /**
     * If the dialog opened with no tags and selectedId is still 0, it closes without asking, even
     * when the text changed. Unchanged text with an unchanged mask also closes. Otherwise, with no
     * checked tag the personality tip is shown, and with checked tags the prompt depends on
     * whether the text is shorter than minLimitLength.
     */
    private fun backCall() {
        if (currentSelectedKey == 0L && selectedId == 0L) {
            dismiss()
        } else if (content == etContent.text.toString() && select == selectedKey) {
            dismiss()
        } else {
            if (checkCount==0){
                showTipsDialog()
            }else{
                if ((etContent.text?.length ?: 0) < minLimitLength) {
                    showTextTipsDialog()
                } else {
                    showSaveTextTipsDialog()
                }
            }
        }


    }

    /**
     * Example with minLimitLength 10: five characters keep Done disabled and grey. Zero or
     * ten-plus characters enable it, provided the text or mask differs from the starting values
     * and checkCount is above 0.
     */
    private fun btnEnableState() {
        val condition =
            ((!(selectedKey == select && etContent.text.toString() == content)) && checkCount>0 && (((etContent.text?.length
                ?: 0) >= minLimitLength) || etContent.text.toString().isEmpty()))

        val (isEnabled, textColor) = if (condition) {
            true to CommonR.color.text_theme
        } else {
            false to CommonR.color.color_888888
        }
        btnDone.isEnabled = isEnabled
        btnDone.setTextColor(context.color(textColor))
    }

    /**
     * Shown from backCall when no tag is checked. Its positive callback is empty, and its negative
     * callback calls dismiss().
     */
    private fun showTipsDialog() {
        val dialog = CustomAlertDialog(
            context,
            content = string(CommonR.string.label_personality_tips),
            rightBtn = string(CommonR.string.label_discard), // 右边按钮文字
            leftBtn = string(CommonR.string.label_cancel), // 左边按钮文字
            cancelable = false,
            positiveCallback = {},
            negativeCallback = {
                dismiss()
            },
        )
        dialog.show()
    }

    /**
     * Shown from backCall when tags are checked but the text is shorter than minLimitLength.
     */
    private fun showTextTipsDialog() {
        val dialog = CustomAlertDialog(
            context,
            content = string( CommonR.string.label_discard_your_changes),
            rightBtn = string( CommonR.string.label_discard), // 右边按钮文字
            leftBtn = string( CommonR.string.label_cancel), // 左边按钮文字
            cancelable = false,
            positiveCallback = {},
            negativeCallback = {
                dismiss()
            },
        )
        dialog.show()
    }

    /**
     * Shown from backCall when tags are checked and the text reaches minLimitLength. It uses the
     * same strings and callbacks as showTextTipsDialog.
     */
    private fun showSaveTextTipsDialog() {
        val dialog = CustomAlertDialog(
            context,
            content = string( CommonR.string.label_discard_your_changes),
            rightBtn = string( CommonR.string.label_discard), // 右边按钮文字
            leftBtn = string( CommonR.string.label_cancel), // 左边按钮文字
            cancelable = false,
            positiveCallback = {},
            negativeCallback = {
                dismiss()
            },
        )
        dialog.show()
    }

    /**
     * Removes any earlier children, then builds one item per entry of typePersonalityShort.data in
     * that map's iteration order. Each item stores the key and label as tags on lnlContent so the
     * shared click listener can read the key back.
     */
    private fun initFlowLayout(onItemClickListener: View.OnClickListener) {
        flowLayout.removeAllViews()
        val date = TypeConfig.getInstance().typePersonalityShort
        for ((key, value) in date.data) {
            val flowView = UIHelper.inflate(context, R.layout.item_choose_tag)
            val lnlContent = flowView.findViewById<LinearLayout>(R.id.lnlContent)
            val checkbox = flowView.findViewById<CheckBox>(R.id.checkbox)
            checkbox.text = value
            checkbox.setBackgroundResource(R.drawable.selector_item_tag_hollow)
            lnlContent.setTag(CommonR.id.tagKey, key)
            lnlContent.setTag(CommonR.id.tagValue, value)
            lnlContent.setOnClickListener(onItemClickListener)
            checkbox.isChecked = false
            flowLayout.addView(flowView, null)
        }
    }

    /**
     * Key 0 counts as selected only when the mask is empty. Any other key counts when it shares at
     * least one bit with the mask, e.g. key 4 with mask 6.
     */
    private fun includeKey(gender: Long): Boolean {
        return (gender == 0L && selectedKey == 0L) || ((gender and selectedKey) > 0)
    }

    /**
     * Recomputes checkCount from zero on every call, then copies the mask into selectedId, so both
     * match selectedKey after each pass.
     */
    private fun resetAllTag() {
        checkCount=0
        for (i in 0 until flowLayout.childCount) {
            val flowView = flowLayout.getChildAt(i)
            val checkbox = flowView.findViewById<CheckBox>(R.id.checkbox)
            var key = flowView.getTag(CommonR.id.tagKey) as Long
            val isCheck = includeKey(key)
            checkbox.isChecked = isCheck
            checkbox.setBackgroundResource(R.drawable.selector_item_tag_hollow)
            if (isCheck) {
                checkbox.setTextColor(Color.BLACK)
            } else {
                checkbox.setTextColor(Color.BLACK)
            }
            if (isCheck){
                checkCount++
            }
        }
        setSelectedNum(selectedKey)
    }

    /**
     * Only stores the value as selectedId; no view is updated.
     */
    private fun setSelectedNum(ids: Long) {
        selectedId = ids
    }
}
