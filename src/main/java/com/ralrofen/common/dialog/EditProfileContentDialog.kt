/*
 * Presents a full-screen editor with a title, a back icon and a Done button, where Done depends on
 * the text length lying between minLimitLength and limitLength. The primary constructor holds
 * every option, and each secondary constructor maps other parameter names onto it. onCreate
 * inflates the layout before initView, which wires the length watcher, the initial text and both
 * buttons. Done sends the trimmed text to onSaveCallback. Leaving by the back icon or key goes
 * through backCall, which closes at once for blank or unchanged text and otherwise asks whether to
 * discard.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.R
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.fixInsetsByPadding

class EditProfileContentDialog(
    context: Context,
    private val title: String = "",
    private val limitLength: Int = 200,
    private val minLimitLength : Int = 10,
    private val content: String = "",
    private val contentHint: String = "",
    private val contentHeight : Int = ConstraintLayout.LayoutParams.MATCH_PARENT,
    private val titleGravity : Int = Gravity.START,
    private val onSaveCallback: ((String) -> Unit)? = null,
    private val onCancelCallback: ((String) -> Unit)? = null,
    private var isNeedDoneToast : Boolean = true,
    private val nextLineTitle : Boolean = false,
    private val saveClickDismiss : Boolean = true,
    private val noChangeDismiss : (() -> Unit)? = null,
    private val canSave : Boolean = true,
    private val emptyIsShowDialog : Boolean = false,
) : Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog) {
    /** The edit-profile form: limits, original text, placeholder; [onSkip] gets the text when left by back. */
    constructor(
        context: Context, title: String = "", limitMax: Int = 200, limitMin: Int = 10, originalText: String = "",
        placeHolder: String = "", editTextMarginTop: Int = 0, onSave: (String) -> Unit, onSkip: ((String) -> Unit)? = null,
    ) : this(context, title = title, limitLength = limitMax, minLimitLength = limitMin, content = originalText,
        contentHint = placeHolder, onSaveCallback = onSave, onCancelCallback = onSkip)

    /** The favourite editor's names: [saveComplete] on Done, [callSave] when left by back. */
    constructor(
        context: Context, title: String, maxLimit: Int, minLimit: Int, oldContent: String, hintStr: String,
        saveComplete: (String) -> Unit, callSave: (String) -> Unit,
    ) : this(context, title = title, limitLength = maxLimit, minLimitLength = minLimit, content = oldContent,
        contentHint = hintStr, onSaveCallback = saveComplete, onCancelCallback = callSave)

    /** The community editor's names: [nextListener] on Done, [cancelListener] when left by back. */
    constructor(
        context: Context, title: String, maxLength: Int, initLineCount: Int, initText: String, hintText: String, minLength: Int,
        cancelListener: (String) -> Unit, nextListener: (String) -> Unit, isOutSize: Boolean,
    ) : this(context, title = title, limitLength = maxLength, minLimitLength = minLength, content = initText,
        contentHint = hintText, onSaveCallback = nextListener, onCancelCallback = cancelListener)

    /** The question editor's names: [onConfirmListener] on Done, which closes the dialog itself once saved. */
    constructor(
        context: Context, title: String, limitLength: Int, minLimitLength: Int, hint: String, inputType: Int,
        onConfirmListener: (String) -> Unit, showTextCount: Boolean, allowEmpty: Boolean,
    ) : this(context, title = title, limitLength = limitLength, minLimitLength = if (allowEmpty) 0 else minLimitLength,
        contentHint = hint, onSaveCallback = onConfirmListener, saveClickDismiss = false)

    /** The specific question editor's names: [positiveButtonAction1] on Done, [delDialogClose] when closed unsaved. */
    constructor(
        context: Context, title: String, limit: Int, defaultText: String = "", minLimit: Int, hint: String, showEdit: Boolean, mediasLimit: Int,
        positiveButtonAction1: (String) -> Unit, delDialogClose: (() -> Unit)? = null, cancelable: Boolean = true, isEdit: Boolean = false,
    ) : this(context, title = title, limitLength = limit, minLimitLength = minLimit, content = defaultText, contentHint = hint,
        onSaveCallback = positiveButtonAction1, noChangeDismiss = delDialogClose) {
        // Runs after the primary constructor, so only this constructor sets the cancelable flag
        // from an argument.
        setCancelable(cancelable)
    }

    private val etContent by bind<EditText>(R.id.et_content)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val btnDone by bind<TextView>(R.id.btnDone)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //支持键盘弹出输入EditText文本时的全屏
        val view = View.inflate(context, R.layout.dialog_edit_profile_content, null)
        setContentView(view)
        // initView reads the bound views, so it must follow setContentView.
        initView()
        tvTitle.text = title
        tvTitle.gravity = titleGravity

        // Keeps the soft keyboard shown while the dialog is visible. Tapping the root view below
        // hides it again.
        window?.let {
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        window?.applyImmersion(true)
        view.fixInsetsByPadding()
        view.click {
            hiddenInputMethod(context, etContent)
        }
    }

    private fun initView(){

        // Moves the title below the back icon and constrains it to both parent edges, replacing
        // its vertical anchoring.
        if (nextLineTitle){
            val layoutParams = tvTitle.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToBottom  = ivBack.id
            layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            tvTitle.layoutParams = layoutParams
        }

        // Enables Done whenever the untrimmed length falls in minLimitLength..limitLength. With
        // limits 10..200, 9 characters disable it and 10 enable it, whether or not the text still
        // equals content.
        etContent.wrapperContent(context, {
            minCount = minLimitLength
            maxCount = limitLength
            alwaysShow = true
        }, textChanged = {
            btnEnableState((it?.length ?: 0) in minLimitLength..limitLength)
            true
        })
        etContent.setText(content)
        etContent.setSelection(content.length)
        etContent.hint = contentHint
        // The initial state also requires a change, so reopening with the original text leaves
        // Done disabled. For example, content "hello world" with a minimum of 10 passes the length
        // check but equals content.
        btnEnableState(etContent.text.length >= minLimitLength && etContent.text.trim().toString() != content)

        // The default MATCH_PARENT is -1 and WRAP_CONTENT is -2, so only a positive pixel height
        // replaces the layout's own height.
        if (contentHeight > 0){
            etContent.layoutParams.height = contentHeight
        }

        ivBack.click {
            backCall()
        }

        // The callback runs before the optional toast and dismiss. When saveClickDismiss is false,
        // the dialog stays open after Done.
        btnDone.click {
            onSaveCallback?.invoke(etContent.text.toString().trim())
            if (isNeedDoneToast){
                val message = string(R.string.label_info_pending_tips)
                ToastUtils.textToast(message ,level = ToastUtils.TOAST_LEVEL_SUCCESS)
            }
            if (saveClickDismiss){
                dismiss()
            }
        }
    }

    override fun onBackPressed() {
        backCall()
    }

    /**
     * Blank text closes without asking unless emptyIsShowDialog is set. Otherwise, text equal to
     * content after trimming closes through callbackDismiss. With emptyIsShowDialog set, an empty
     * content and a text of "  " count as unchanged, so onCancelCallback receives "".
     */
    private fun backCall(){
        val text = etContent.text
        if (text.trim().isBlank() && !emptyIsShowDialog){
            dismiss()
            noChangeDismiss?.invoke()
        }else{
            if (content == text.trim().toString() ){
               callbackDismiss()
                noChangeDismiss?.invoke()
            }else{
                // The prompt offers saving only when Done is enabled and canSave holds. The right
                // action rechecks both before clicking Done, and the left one closes without
                // calling onCancelCallback.
                CustomAlertDialog.getDiscardDialog(context,btnDone.isEnabled && canSave, rightAction = {
                    if (btnDone.isEnabled && canSave){
                        btnDone.callOnClick()
                    }
                }, leftAction = {
                    dismiss()
                    noChangeDismiss?.invoke()
                }).show()
            }
        }
    }

    /**
     * onCancelCallback gets the trimmed text before the dialog closes. It is reached only from the
     * unchanged branch of backCall.
     */
    private fun callbackDismiss(){
        onCancelCallback?.invoke(etContent.text.toString().trim())
        dismiss()
    }
    /**
     * 确定按钮的状态
     * @param doneEnable Boolean
     */
    private fun btnEnableState(doneEnable :Boolean){
        // Sets only the enabled flag and the text colour; each caller computes the condition.
        btnDone.isEnabled = doneEnable
        if (doneEnable) {
            btnDone.setTextColor(context.color(R.color.text_theme))
        } else {
            btnDone.setTextColor(context.color(R.color.color_888888))
        }
    }
}
