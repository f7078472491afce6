/*
 * Builds a two-button alert dialog from a large set of named parameters, and supplies ready-made
 * dialogs for permission prompts, hidden or blocked profiles, discarded edits and similar
 * questions. The primary constructor's init block first lays out the title, content and left and
 * right buttons from the base parameters. It then applies each alias group in a fixed order, so a
 * setting applied later replaces the text, colour, visibility or dismiss listener set earlier.
 * Each button click dismisses the dialog before running its actions. showWithLifecycle can hold
 * the dialog back until a lifecycle reaches RESUMED, and show and dismiss both remove that pending
 * observer.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil

/**
 * A button appears only when some parameter gives it non-empty text. A colour left at -1, a size
 * of 0 or less, or a null font keeps the layout's own styling. Alias names that map to the same
 * slot as a base parameter are read later in init and override the base value when they are set.
 */
class CustomAlertDialog constructor(
    context: Context,
    title: String = "",
    content: String = "",
    rightText: String = "",
    leftText: String = "",
    pan: SpannableString = SpannableString(""),
    contentNeedPan: Boolean = false,
    canceledOutSide: Boolean = true,
    isWhiteBgTitle: Boolean = false,
    isLeftAlign: Boolean = false,
    @ColorRes leftBtnColor: Int = -1,
    @ColorRes rightBtnColor: Int = -1,
    @FontRes contentFont: Int? = null,
    @FontRes titleFont: Int? = null,
    contentGravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL,
    isContentAllCaps: Boolean = true,
    uppercaseContent: Boolean = true,
    titleGravity: Int = Gravity.CENTER,
    @FontRes rightFont: Int? = null,
    @FontRes leftFont: Int? = null,
    @ColorRes contentColor: Int = -1,
    leftTextSize: Int = 0,
    rightTextSize: Int = 0,
    titleTextSize: Int = 0,
    private val rightAction: (() -> Unit)? = null,
    private val leftAction: (() -> Unit)? = null,
    isTitleAllCaps: Boolean = true,
    // Other names callers give: message = title, cancelBtn/cancel = leftText (onCancelClick/
    // cancelCallback its action, cancelColor its colour), okBtn/confirm = rightText (onConfirmClick/
    // callback its action); contentCenter centres the content.
    message: String = "", cancelBtn: String = "", cancel: String = "", okBtn: String = "", confirm: String = "",
    @ColorRes cancelColor: Int = -1, contentCenter: Boolean? = null,
    onCancelClick: (() -> Unit)? = null, cancelCallback: (() -> Unit)? = null,
    onConfirmClick: (() -> Unit)? = null, callback: (() -> Unit)? = null,
    // and: mainBtn = rightText (mainBtnColor, call), backBtn = leftText (backColor)
    mainBtn: String = "", @ColorRes mainBtnColor: Int = -1, call: (() -> Unit)? = null, backBtn: String = "", @ColorRes backColor: Int = -1,
    // and: positiveTxt = rightText (positiveColor, positiveClick), negativeTxt = leftText (negativeColor, negativeClick)
    positiveTxt: String = "", @ColorRes positiveColor: Int = -1, positiveClick: (() -> Unit)? = null,
    negativeTxt: String = "", @ColorRes negativeColor: Int = -1, negativeClick: (() -> Unit)? = null,
    // and: cancelable = canceledOutSide, okListener / cancelListener the right / left action, okBtnTextColor the right colour
    cancelable: Boolean? = null, okListener: (() -> Unit)? = null, cancelListener: (() -> Unit)? = null, @ColorRes okBtnTextColor: Int = -1,
    // and: rightColor = rightBtnColor; dismissCallback runs however the dialog closes
    @ColorRes rightColor: Int = -1, dismissCallback: (() -> Unit)? = null,
    // and: leftDes / negativeButton = left text (actionCancel / onNegativeClick), rightDes / positiveButton / positive = right
    // text (actionSure / onPositiveClick / okClickListener); desc = the content under [content], which then reads as the
    // title; onClickListener runs after the left button's action
    leftDes: String = "", rightDes: String = "", actionSure: (() -> Unit)? = null, actionCancel: (() -> Unit)? = null,
    desc: String = "", positiveButton: String = "", negativeButton: String = "", positive: String = "",
    onPositiveClick: (() -> Unit)? = null, onNegativeClick: (() -> Unit)? = null, okClickListener: (() -> Unit)? = null,
    onClickListener: (() -> Unit)? = null,
    // and: negativeText = left text, positiveText = right text
    negativeText: String = "", positiveText: String = "",
    // and: negative / leftBtn = left text (onNegative / negativeCallback), rightBtn = right text (onPositive / positiveCallback);
    // cancelOnTouchOutside = cancelable
    negative: String = "", leftBtn: String = "", rightBtn: String = "", onPositive: (() -> Unit)? = null, onNegative: (() -> Unit)? = null,
    positiveCallback: (() -> Unit)? = null, negativeCallback: (() -> Unit)? = null, cancelOnTouchOutside: Boolean? = null,
    // and (the STD screens): cancelClick runs on the left button, confirmClick on the right, grayColor / greenColor their
    // colours; confirmAction runs on the left button, cancelAction on the right (the comment dialog's LEAVE / KEEP EDITING)
    cancelClick: (() -> Unit)? = null, confirmClick: (() -> Unit)? = null, @ColorRes grayColor: Int = -1, @ColorRes greenColor: Int = -1,
    confirmAction: (() -> Unit)? = null, cancelAction: (() -> Unit)? = null,
    // and (the millionaire test): positiveAction runs on the right button; canceledOnTouchOutside = cancelable
    positiveAction: (() -> Unit)? = null, canceledOnTouchOutside: Boolean? = null,
    // and (the badge screenshots): confirmBtn = right text, confirmEvent its action
    confirmBtn: String = "", confirmEvent: (() -> Unit)? = null,
    // and: ctx = content, btnLeft / btnRight the left / right text (clickLeftAction / clickRightAction)
    ctx: String = "", btnLeft: String = "", btnRight: String = "", clickLeftAction: (() -> Unit)? = null, clickRightAction: (() -> Unit)? = null,
    // and (the fun-event form): descrText = content, leftTextColor the left colour, leftCall / rightCall the left / right action
    descrText: String = "", @ColorRes leftTextColor: Int = -1, leftCall: (() -> Unit)? = null, rightCall: (() -> Unit)? = null,
    // and: noStr = left text (onCancel its action), okStr = right text (closes the dialog)
    noStr: String = "", okStr: String = "", onCancel: (() -> Unit)? = null,
    // and (the custom winks): leftButtonText / cancelBtText = left text (leftListener / leftClick / cancelOnclick), rightButtonText /
    // confirmBtText = right text (rightListener / rightClick / confirmOnclick), descriptionText / text = content
    leftButtonText: String = "", rightButtonText: String = "", cancelBtText: String = "", confirmBtText: String = "",
    leftListener: (() -> Unit)? = null, rightListener: (() -> Unit)? = null, leftClick: (() -> Unit)? = null, rightClick: (() -> Unit)? = null,
    cancelOnclick: (() -> Unit)? = null, confirmOnclick: (() -> Unit)? = null, descriptionText: String = "", text: String = "",
    // and (the dating-tip form): mClick runs on the left button
    mClick: (() -> Unit)? = null,
    // and (drift bottle, valuable idea): cancelText = left text, confirmText = right text (onConfirm / confirmListener its action),
    // onDismiss runs however the dialog closes; contentTextColorResId the content colour; singleButton keeps only the right button
    cancelText: String = "", confirmText: String = "", onConfirm: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
    confirmListener: (() -> Unit)? = null, @ColorRes contentTextColorResId: Int = -1, blurBackground: Boolean = false, singleButton: Boolean = false,
    // and (the story comments): ok = right text; listenerCancel / leftBtnAction the left action, listenerOK / rightBtnAction the right
    ok: String = "", listenerCancel: (() -> Unit)? = null, listenerOK: (() -> Unit)? = null,
    leftBtnAction: (() -> Unit)? = null, rightBtnAction: (() -> Unit)? = null,
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    /** The names the specific questions give: negative (left) / positive (right) texts, [positiveButtonAction] on the right; [delDialogClose] runs however it closes. */
    constructor(context: Context, title: String = "", content: String = "", negativeButtonText: String, positiveButtonText: String,
                delDialogClose: (() -> Unit)? = null, showCheckbox: Boolean = false, positiveButtonAction: () -> Unit) :
        this(context, title = title, content = content, leftText = negativeButtonText, rightText = positiveButtonText,
            rightAction = positiveButtonAction, dismissCallback = delDialogClose)

    /** The names the photo request list gives: [content] with styled parts, [onConfirm] on the right, [onDismiss] however it closes. */
    constructor(context: Context, leftBtn: String, rightBtn: String, content: SpannableString, canceledOnTouchOutside: Boolean, canceledOnBack: Boolean,
                useRightTextColor: Boolean, @ColorRes leftBtnTextColor: Int, @ColorRes rightBtnTextColor: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) :
        this(context, leftText = leftBtn, rightText = rightBtn, pan = content, contentNeedPan = true, canceledOutSide = canceledOnTouchOutside,
            leftBtnColor = leftBtnTextColor, rightBtnColor = rightBtnTextColor, rightAction = onConfirm, dismissCallback = onDismiss)

    /** The names the profile's hide-from-search question gives: [onConfirmClickListener] on the right. */
    constructor(context: Context, message: String, cancel: String, confirm: String, @ColorRes cancelColor: Int, @ColorRes confirmColor: Int,
                onConfirmClickListener: () -> Unit, vararg none: Long) :
        this(context, content = message, leftText = cancel, rightText = confirm, leftBtnColor = cancelColor, rightBtnColor = confirmColor,
            rightAction = onConfirmClickListener)

    /** The names the valuable idea screen gives. */
    constructor(mContext: Context, contentText: String, cancelText: String, confirmText: String, confirmListener: () -> Unit, vararg none: Int) :
        this(mContext, content = contentText, leftText = cancelText, rightText = confirmText, rightAction = confirmListener)

    /** The names the drift bottle list gives: [cancel] on the left, [confirm] on the right. */
    constructor(context: Context, title: String, message: String, cancel: String, confirm: String, @ColorRes cancelColor: Int,
                @ColorRes confirmColor: Int, cancelBlock: () -> Unit, confirmBlock: () -> Unit) :
        this(context, title = title, content = message, leftText = cancel, rightText = confirm, leftBtnColor = cancelColor,
            rightBtnColor = confirmColor, leftAction = cancelBlock, rightAction = confirmBlock)

    /** The names the life wish editor gives: messageText, leftButtonText / rightButtonText and their clicks. */
    constructor(mActivity: android.app.Activity, messageText: String, leftButtonText: String, rightButtonText: String, clickLeft: () -> Unit, clickRight: () -> Unit) :
        this(mActivity, content = messageText, leftText = leftButtonText, rightText = rightButtonText, leftAction = clickLeft, rightAction = clickRight)

    /** The names the inspirational story editor gives: no title ([title] null), [content], the buttons' texts and clicks. */
    constructor(context: Context, title: String?, content: String, leftButtonText: String, rightButtonText: String, leftClick: () -> Unit, rightClick: () -> Unit) :
        this(context, title = title.orEmpty(), content = content, leftText = leftButtonText, rightText = rightButtonText, leftAction = leftClick, rightAction = rightClick)

    /** The names the older moment post screen gives: no title ([title] null), [content], the buttons' texts and their optional actions. */
    constructor(context: Context, title: String?, content: String, leftText: String, rightText: String,
                leftAction: (() -> Unit)? = null, rightAction: (() -> Unit)? = null, vararg none: Byte) :
        this(context, title = title.orEmpty(), content = content, leftText = leftText, rightText = rightText, leftAction = leftAction, rightAction = rightAction)

    /** The names the show-off editor gives: no title ([title] null), [content], the buttons' texts, [positiveListener] the right one's action. */
    constructor(context: Context, title: String?, content: String, leftButtonText: String, rightButtonText: String, vararg none: Byte, positiveListener: () -> Unit) :
        this(context, title = title.orEmpty(), content = content, leftText = leftButtonText, rightText = rightButtonText, rightAction = positiveListener)

    /** The names the treatment story editor gives. */
    constructor(context: androidx.fragment.app.FragmentActivity, content: String, leftButtonText: String, rightButtonText: String, leftClick: () -> Unit, rightClick: () -> Unit) :
        this(context, content = content, leftText = leftButtonText, rightText = rightButtonText, leftAction = leftClick, rightAction = rightClick)

    /** The names the STD question editor gives: first button on the left, second on the right. */
    constructor(context: Context, message: String, firstBtnStr: String, secondBtnStr: String, secondBtnAction: () -> Unit, firstBtnAction: () -> Unit) :
        this(context, content = message, leftText = firstBtnStr, rightText = secondBtnStr, leftAction = firstBtnAction, rightAction = secondBtnAction)

    /** The names the first-date idea editor gives: [tips] the question, [leftCallBack] / [rightCallBack] the buttons' actions. */
    constructor(context: Context, tips: String, leftText: String, rightText: String, cancelable: Boolean = true, leftCallBack: () -> Unit = {}, rightCallBack: () -> Unit) :
        this(context, content = tips, leftText = leftText, rightText = rightText, cancelable = cancelable, leftAction = leftCallBack, rightAction = rightCallBack)

    /** The names the short-video feed gives: [message] the question, [rightClick] the right button's action. */
    constructor(context: Context, message: String, leftText: String, rightText: String, rightClick: () -> Unit) :
        this(context, content = message, leftText = leftText, rightText = rightText, rightAction = rightClick)

    /** The names the short-video comments give. */
    constructor(context: Context, text: String, leftBtnText: String, rightBtnText: String, onLeftCLick: () -> Unit, onRightCLick: () -> Unit, vararg none: Unit) :
        this(context, content = text, leftText = leftBtnText, rightText = rightBtnText, leftAction = onLeftCLick, rightAction = onRightCLick)

    /** The names the video-verification guide gives: ok / okColorId / callback the right button, cancel (with showCancel) the left. */
    constructor(context: Context, title: String = "", content: String = "", ok: String, @ColorRes okColorId: Int, callback: (() -> Unit)? = null,
                message: String = "", cancel: String = "", showCancel: Boolean = false, @ColorRes cancelColorId: Int = -1,
                cancelable: Boolean = true, cancelCallback: (() -> Unit)? = null) :
        this(context, title = title, content = content.ifEmpty { message }, rightText = ok, rightBtnColor = okColorId, rightAction = callback,
            leftText = if (showCancel) cancel else "", leftBtnColor = cancelColorId, canceledOutSide = cancelable, leftAction = cancelCallback)

    /** The names the video comparison gives. */
    constructor(mContext: Context, msg: String, leftStr: String, rightStr: String, @ColorRes leftColor: Int, @ColorRes rightColor: Int, rightCallback: () -> Unit) :
        this(mContext, content = msg, leftText = leftStr, rightText = rightStr, leftBtnColor = leftColor, rightBtnColor = rightColor, rightAction = rightCallback)

    /** The names the income certification gives: [desc] a content with links, one button. */
    constructor(context: Context, title: String, desc: SpannableString, confirmBtnTxt: String, showCenter: Boolean, cancelable: Boolean,
                @ColorRes centerDot: Int, confirmClick: () -> Unit) :
        this(context, title = title, pan = desc, contentNeedPan = true, rightText = confirmBtnTxt, canceledOutSide = cancelable, rightAction = confirmClick)

    /** The names the ID step gives: one button (btnText2, textColor2). */
    constructor(context: Context, message: String, btnText2: String, @ColorRes textColor2: Int) :
        this(context, content = message, rightText = btnText2, rightBtnColor = textColor2)

    /** The names the angel fund's company profile gives: [textYes] on the right ([yesClick]; [showButtonPrimary] in the theme colour), [textNo] on the left. */
    constructor(context: Context, vararg none: Unit, content: String, textYes: String, textNo: String, showButtonPrimary: Boolean = false, noClick: () -> Unit = {},
                yesClick: () -> Unit, cancelWhenTouchOutside: Boolean = true) :
        this(context, content = content, rightText = textYes, leftText = textNo, rightBtnColor = if (showButtonPrimary) R.color.text_theme else -1,
            leftAction = noClick, rightAction = yesClick, canceledOutSide = cancelWhenTouchOutside)

    /** The names the angel fund's project progress gives: [message] the question, [rightBtnClick] the right button's action. */
    constructor(activity: Context, vararg none: Unit, message: String, rightText: String, leftText: String, rightTextBold: Boolean = false, rightBtnClick: () -> Unit) :
        this(activity, content = message, rightText = rightText, leftText = leftText, rightAction = rightBtnClick,
            rightFont = if (rightTextBold) com.ralrofen.libs.R.font.mm_hind_bold else null)

    // Set only by showWithLifecycle. show and dismiss read it only after lifecycleObs passes its
    // isInitialized check, and lifecycleObs is always assigned after this field, so it is
    // initialized whenever they use it.
    private lateinit var lifecycle: Lifecycle
    // Observer that shows the dialog on ON_RESUME. It is assigned only when showWithLifecycle
    // finds the lifecycle not yet resumed.
    private lateinit var lifecycleObs: LifecycleObserver

    // Shows the dialog, then unregisters any pending resume observer. A dialog shown through
    // showWithLifecycle is therefore not shown again by a later ON_RESUME, for example when the
    // owner goes to the background and comes back.
    override fun show() {
        super.show()
        if (::lifecycleObs.isInitialized) {
            lifecycle.removeObserver(lifecycleObs)
        }
        // Logs the concrete class name each time the dialog is shown.
        Flog.e("lifeCycle dialog", "show==" + javaClass.name)
    }

    // Removes the pending observer before closing, so a dialog dismissed while its owner was still
    // paused is not shown later when the owner resumes.
    override fun dismiss() {
        if (::lifecycleObs.isInitialized) {
            lifecycle.removeObserver(lifecycleObs)
        }
        // Closing here also triggers the single dismiss listener that init may have set from
        // dismissCallback or onDismiss.
        super.dismiss()
    }

    // Shows the dialog at once when the lifecycle is RESUMED, and keeps no observer. Otherwise it
    // registers an observer that calls show on the next ON_RESUME. For example, when called from
    // onCreate (state CREATED), the dialog appears at the first onResume, and show then removes
    // the observer.
    fun showWithLifecycle(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            show()
        } else {
            // Defer showing until the owner is resumed
            val obs = LifecycleEventObserver { _, event ->
                if (event === Lifecycle.Event.ON_RESUME) {
                    show()
                }
            }
            // Kept in the field so that show and dismiss can remove it later.
            lifecycleObs = obs
            lifecycle.addObserver(lifecycleObs)
        }
    }

    // These views are ids in dialog_custom_alert. init sets that layout as the content view before
    // it reads any of them.
    private val titleTV by bind<TextView>(R.id.tv_title)
    private val contentTV by bind<TextView>(R.id.content)
    private val rightButton by bind<Button>(R.id.btn_right)
    // Declared as a TextView, unlike the right button, so only TextView members are used on it.
    private val leftButton by bind<TextView>(R.id.btn_left)
    // Divider between the two buttons. init hides it when either base button is hidden and shows
    // it again once both buttons are visible.
    private val split by bind<View>(R.id.split)

    // Runs in two phases. The base parameters set up the title, content and buttons, then the
    // alias groups from message onward overwrite those settings when they are non-empty, non-null
    // or not -1. Because of this order a later name wins. For example, passing both leftText =
    // "NO" and cancel = "BACK" leaves the left button reading BACK, with the cancel-style click
    // callbacks.
    init {
        // Must come first, because every view read below belongs to this layout.
        setContentView(R.layout.dialog_custom_alert)
        // With no title, the title view is hidden and the content gets 16dp horizontal and 24dp
        // vertical padding. With a title, the layout's own padding stays.
        if (title.isEmpty()) {
            titleTV.gone()
            contentTV.setPadding(16.dp2Px(), 24.dp2Px(), 16.dp2Px(), 24.dp2Px())
        } else {
            titleTV.visible()
            titleTV.text = title
        }
        // Applied even when the title is hidden, so a title shown later through message or desc
        // keeps this gravity.
        titleTV.gravity = titleGravity
        // contentNeedPan picks pan over content, and the plain content string is then ignored
        // here. An empty pan hides the content view.
        if (contentNeedPan) {
            if (pan.isEmpty()) {
                contentTV.gone()
            } else {
                contentTV.visible()
                contentTV.text = pan
                // Link movement makes the clickable spans inside pan respond to taps, and the
                // transparent highlight keeps a tapped span from being tinted.
                contentTV.movementMethod = LinkMovementMethod.getInstance()
                contentTV.highlightColor = Color.TRANSPARENT
            }
        } else {
            if (content.isEmpty()) {
                contentTV.gone()
            } else {
                contentTV.visible()
                contentTV.text = content
            }
        }
        // Caps are set on the content only when there is no title and uppercaseContent is true.
        // Otherwise the layout's default stays. For example, a title of "Note" with
        // isContentAllCaps = false leaves the content's caps setting untouched.
        if (title.isEmpty() && uppercaseContent) {
            contentTV.isAllCaps = isContentAllCaps
        }
        titleTV.isAllCaps = isTitleAllCaps
        // contentGravity applies first. isLeftAlign, and later contentCenter, can still replace
        // it.
        contentTV.gravity = contentGravity
        // Fonts are loaded through the application context held in BaseApplication, not through
        // the dialog's context.
        contentFont?.let {
            contentTV.typeface = ResourcesCompat.getFont(BaseApplication.gContext, it)
        }
        titleFont?.let {
            titleTV.typeface = ResourcesCompat.getFont(BaseApplication.gContext, it)
        }

        // An empty rightText hides the button and the divider. The background chosen for a lone
        // button is handled by the check below.
        if (rightText.isEmpty()) {
            rightButton.gone()
            split.gone()
        } else {
            rightButton.visible()
            rightButton.text = rightText
            // dismiss is called before rightAction. Each button click in this class uses the same
            // dismiss-then-act order.
            rightButton.click Action@{
                dismiss()
                rightAction?.invoke()
            }
        }
        // Same rules for the left button. Hiding either base button also hides the divider.
        if (leftText.isEmpty()) {
            leftButton.gone()
            split.gone()
        } else {
            leftButton.visible()
            leftButton.text = leftText
            leftButton.click Action@{
                dismiss()
                leftAction?.invoke()
            }
        }
        // When exactly one base button is visible, that button gets the single-button selector in
        // place of the layout's background. With both or neither visible, the layout's backgrounds
        // stay. This check sees only the base texts, because the alias groups run later.
        if (leftButton.visibility == View.VISIBLE
            && rightButton.visibility == View.GONE
        ) {
            leftButton.background =
                context.drawable(com.ralrofen.libs.R.drawable.alertdialog_single_selector)
        }
        if (leftButton.visibility == View.GONE
            && rightButton.visibility == View.VISIBLE
        ) {
            rightButton.background =
                context.drawable(com.ralrofen.libs.R.drawable.alertdialog_single_selector)
        }
        // Overrides contentGravity with START.
        if (isLeftAlign) {
            contentTV.gravity = Gravity.START
        }

        // -1 means no colour was given. Any other value is resolved as a colour resource through
        // context.color.
        if (leftBtnColor != -1) {
            leftButton.setTextColor(context.color(leftBtnColor))
        }
        // Sizes are in sp and apply only when positive. For example, titleTextSize = 18 sets 18sp,
        // while 0 keeps the layout's size.
        if (leftTextSize > 0) leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, leftTextSize.toFloat())
        if (rightTextSize > 0) rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, rightTextSize.toFloat())
        if (titleTextSize > 0) titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize.toFloat())
        if (rightBtnColor != -1) {
            rightButton.setTextColor(context.color(rightBtnColor))
        }
        if (contentColor != -1) {
            contentTV.setTextColor(context.color(contentColor))
        }
        rightFont?.let {
            rightButton.typeface = ResourcesCompat.getFont(BaseApplication.gContext, it)
        }
        leftFont?.let {
            leftButton.typeface = ResourcesCompat.getFont(BaseApplication.gContext, it)
        }
        // One flag drives both outside-touch and back cancelling. cancelable, cancelOnTouchOutside
        // and canceledOnTouchOutside may set both again further down.
        setCanceledOnTouchOutside(canceledOutSide)
        setCancelable(canceledOutSide)
        // Only on API level 33 is the window width forced to 85% of the screen width. A
        // 1080-pixel-wide screen gives (0.85 * 1080).toInt() = 918. Other API levels keep the
        // theme's width.
        if (Build.VERSION.SDK_INT == 33) {
            val params = window?.attributes
            params?.width = (0.85 * ScreenUtil.getScreenWidth()).toInt()
            window?.attributes = params
        }
        // message fills the title when no title was given, and the content keeps the padding set
        // for the no-title case. For example, title "" with message "Delete?" shows Delete? in the
        // title view.
        if (message.isNotEmpty() && title.isEmpty()) { titleTV.visible(); titleTV.text = message }
        // With a title, message replaces the content and shows the content view even if content
        // was empty.
        if (message.isNotEmpty() && title.isNotEmpty()) { contentTV.visible(); contentTV.text = message }
        (cancelable ?: cancelOnTouchOutside)?.let { setCanceledOnTouchOutside(it); setCancelable(it) }
        // rightColor is applied after rightBtnColor, so it wins when both are given.
        if (rightColor != -1) rightButton.setTextColor(context.color(rightColor))
        // A Dialog keeps only one dismiss listener, so onDismiss, set near the end, replaces this
        // one when both are given. The listener runs however the dialog closes: a button, back, or
        // an outside touch.
        dismissCallback?.let { action -> setOnDismissListener { action() } }
        // contentCenter = true overrides both contentGravity and isLeftAlign.
        if (contentCenter == true) contentTV.gravity = Gravity.CENTER
        // With desc, content moves into the title view and desc becomes the content, whatever
        // title and message set before. For example, content "Leave?" with desc "Changes are lost"
        // shows Leave? as the title and Changes are lost beneath it.
        if (desc.isNotEmpty()) { titleTV.visible(); titleTV.text = content; contentTV.visible(); contentTV.text = desc }
        // Registers a left click that runs leftAction and then onClickListener after dismissing.
        // Later left-click blocks can register again.
        onClickListener?.let { action -> leftButton.click { dismiss(); leftAction?.invoke(); action() } }
        (cancelBtn.ifEmpty { cancel }.ifEmpty { backBtn }.ifEmpty { negativeTxt }.ifEmpty { leftDes }.ifEmpty { negativeButton }.ifEmpty { negative }.ifEmpty { leftBtn }.ifEmpty { negativeText }).takeIf { it.isNotEmpty() }?.let { text ->
            leftButton.visible()
            // The left text is the first non-empty of nine alias names, checked in the order
            // written. If all are empty, the block is skipped and the base left button stays as it
            // was.
            leftButton.text = text
            // Uses the first colour that is not -1 among cancelColor, backColor and negativeColor,
            // in that order.
            listOf(cancelColor, backColor, negativeColor).firstOrNull { it != -1 }?.let { leftButton.setTextColor(context.color(it)) }
            // Dismisses, then runs every given cancel-style callback in the order listed.
            // leftAction is not among them.
            leftButton.click { dismiss(); onCancelClick?.invoke(); cancelCallback?.invoke(); negativeClick?.invoke(); cancelListener?.invoke(); actionCancel?.invoke(); onNegativeClick?.invoke(); onNegative?.invoke(); negativeCallback?.invoke() }
        }
        (okBtn.ifEmpty { confirm }.ifEmpty { mainBtn }.ifEmpty { positiveTxt }.ifEmpty { rightDes }.ifEmpty { positiveButton }.ifEmpty { positive }.ifEmpty { rightBtn }.ifEmpty { positiveText }).takeIf { it.isNotEmpty() }?.let { text ->
            rightButton.visible()
            // Same scheme on the right: the first non-empty of nine positive-style names.
            rightButton.text = text
            // mainBtnColor wins over positiveColor, which wins over okBtnTextColor.
            listOf(mainBtnColor, positiveColor, okBtnTextColor).firstOrNull { it != -1 }?.let { rightButton.setTextColor(context.color(it)) }
            // Dismisses, then runs every given confirm-style callback in the order listed.
            // rightAction is not among them.
            rightButton.click { dismiss(); onConfirmClick?.invoke(); callback?.invoke(); call?.invoke(); positiveClick?.invoke(); okListener?.invoke(); actionSure?.invoke(); onPositiveClick?.invoke(); okClickListener?.invoke(); onPositive?.invoke(); positiveCallback?.invoke() }
        }
        // ctx replaces whatever content was set so far.
        if (ctx.isNotEmpty()) { contentTV.visible(); contentTV.text = ctx }
        // btnLeft and btnRight each set their button's text, with a click that dismisses and runs
        // only clickLeftAction or clickRightAction.
        btnLeft.takeIf { it.isNotEmpty() }?.let { t -> leftButton.visible(); leftButton.text = t; leftButton.click { dismiss(); clickLeftAction?.invoke() } }
        btnRight.takeIf { it.isNotEmpty() }?.let { t -> rightButton.visible(); rightButton.text = t; rightButton.click { dismiss(); clickRightAction?.invoke() } }
        // noStr sets the left text, with a click that dismisses and runs only onCancel.
        noStr.takeIf { it.isNotEmpty() }?.let { t -> leftButton.visible(); leftButton.text = t; leftButton.click { dismiss(); onCancel?.invoke() } }
        // okStr sets the right text, with a click handler that only dismisses.
        okStr.takeIf { it.isNotEmpty() }?.let { t -> rightButton.visible(); rightButton.text = t; rightButton.click { dismiss() } }
        // leftButtonText wins over cancelBtText. The click runs leftListener, leftClick and
        // cancelOnclick, in that order.
        leftButtonText.ifEmpty { cancelBtText }.takeIf { it.isNotEmpty() }?.let { t ->
            leftButton.visible(); leftButton.text = t
            leftButton.click { dismiss(); leftListener?.invoke(); leftClick?.invoke(); cancelOnclick?.invoke() }
        }
        // rightButtonText wins over confirmBtText. The click runs rightListener, rightClick and
        // confirmOnclick, in that order.
        rightButtonText.ifEmpty { confirmBtText }.takeIf { it.isNotEmpty() }?.let { t ->
            rightButton.visible(); rightButton.text = t
            rightButton.click { dismiss(); rightListener?.invoke(); rightClick?.invoke(); confirmOnclick?.invoke() }
        }
        // descriptionText wins over text, and either one replaces the content.
        descriptionText.ifEmpty { text }.takeIf { it.isNotEmpty() }?.let { contentTV.visible(); contentTV.text = it }
        // mClick gives the left button a handler that dismisses and runs only mClick.
        mClick?.let { a -> leftButton.click { dismiss(); a() } }
        // The divider is shown once both buttons are visible after the blocks above. Of the blocks
        // below, only ok shows it again, and singleButton hides it.
        if (leftButton.visibility == View.VISIBLE && rightButton.visibility == View.VISIBLE) split.visible()
        (cancelClick ?: confirmAction)?.let { a -> leftButton.click { dismiss(); leftAction?.invoke(); a() } }
        (confirmClick ?: cancelAction ?: positiveAction)?.let { a -> rightButton.click { dismiss(); rightAction?.invoke(); a() } }
        // Applied after cancelable and cancelOnTouchOutside, so it wins when both are given. Just
        // above, cancelClick (or else confirmAction) registers a left click, and confirmClick,
        // cancelAction or positiveAction registers a right click. Each of these runs leftAction or
        // rightAction before the alias callback.
        canceledOnTouchOutside?.let { setCanceledOnTouchOutside(it); setCancelable(it) }
        // confirmBtn sets the right text, with a click that dismisses and runs only confirmEvent.
        confirmBtn.takeIf { it.isNotEmpty() }?.let { t -> rightButton.visible(); rightButton.text = t; rightButton.click { dismiss(); confirmEvent?.invoke() } }
        // grayColor and greenColor come after the alias colour lists, so they win over them.
        if (grayColor != -1) leftButton.setTextColor(context.color(grayColor))
        if (greenColor != -1) rightButton.setTextColor(context.color(greenColor))
        // descrText replaces the content once more.
        if (descrText.isNotEmpty()) { contentTV.visible(); contentTV.text = descrText }
        if (leftTextColor != -1) leftButton.setTextColor(context.color(leftTextColor))
        // leftCall and rightCall keep leftAction or rightAction first, then run their own call.
        leftCall?.let { a -> leftButton.click { dismiss(); leftAction?.invoke(); a() } }
        rightCall?.let { a -> rightButton.click { dismiss(); rightAction?.invoke(); a() } }
        // cancelText is skipped when singleButton is true, and its click only dismisses.
        cancelText.takeIf { it.isNotEmpty() && !singleButton }?.let { t -> leftButton.visible(); leftButton.text = t; leftButton.click { dismiss() } }
        // confirmText's click runs onConfirm and then confirmListener.
        confirmText.takeIf { it.isNotEmpty() }?.let { t ->
            rightButton.visible(); rightButton.text = t
            rightButton.click { dismiss(); onConfirm?.invoke(); confirmListener?.invoke() }
        }
        // Hides the left button and the divider whatever the earlier blocks did. Nothing below
        // shows them again.
        if (singleButton) { leftButton.gone(); split.gone() }
        // contentTextColorResId is applied after contentColor, so it wins when both are given.
        if (contentTextColorResId != -1) contentTV.setTextColor(context.color(contentTextColorResId))
        // Replaces any dismissCallback listener set above.
        onDismiss?.let { action -> setOnDismissListener { action() } }
        // ok sets only the text. The right click stays whatever an earlier block registered,
        // unless listenerOK or rightBtnAction, registered last, supplies a handler that dismisses
        // and runs only that action. The same last-registration step applies on the left for
        // listenerCancel or leftBtnAction.
        ok.takeIf { it.isNotEmpty() }?.let { t -> rightButton.visible(); rightButton.text = t; if (leftButton.visibility == View.VISIBLE) split.visible() }
        (listenerCancel ?: leftBtnAction)?.let { a -> leftButton.click { dismiss(); a() } }
        (listenerOK ?: rightBtnAction)?.let { a -> rightButton.click { dismiss(); a() } }
    }


    // Of the show functions, the four permission prompts and showWhyMatchesExpiredDialog show the
    // dialog at once. Every function that returns a Dialog returns it unshown, so the caller must
    // call show or showWithLifecycle.
    companion object {

        /**
         * Has only a left button, so that button gets the single-button background. Tapping it
         * opens this app's system details screen through ACTION_APPLICATION_DETAILS_SETTINGS,
         * using a package URI built from context.packageName.
         */
        fun showPhotoAccessDialog(context: Context) {
            CustomAlertDialog(
                context,
                title = R.string.permission_photo_title.string(),
                content = context.getString(
                    R.string.permission_photo_content,
                    R.string.app_name.string()
                ),
                leftText = R.string.label_allow.string(),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        )
                    )
                }
            ).show()
        }

        /**
         * A single right button with its text uppercased. It has no action, so tapping it only
         * dismisses.
         */
        fun showWhyMatchesExpiredDialog(context: Context) {
            CustomAlertDialog(
                context,
                title = R.string.why_it_expires_title.string(),
                content = R.string.why_it_expires_content.string(),
                rightText = R.string.got_it.string().uppercase(),
            ).show()
        }

        /**
         * Same settings shortcut as showPhotoAccessDialog. Here the content is formatted through
         * the string extension, with the app name as its argument.
         */
        fun showCameraAccessDialog(context: Context) {
            CustomAlertDialog(context,
                title = R.string.permission_camera_title.string(),
                content = R.string.permission_camera_content.string(
                    R.string.app_name.string()
                ),
                leftText = R.string.label_allow.string(),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        )
                    )
                }
            ).show()
        }

        /**
         * Same as the camera prompt, using the camera-and-microphone content string.
         */
        fun showCameraAndMicrophoneDialog(context: Context) {
            CustomAlertDialog(
                context,
                title = R.string.permission_camera_title.string(),
                content = context.getString(
                    R.string.permission_camera_and_microphone_content,
                    R.string.app_name.string()
                ),
                leftText = R.string.label_allow.string(),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        )
                    )
                }
            ).show()
        }

        /**
         * Same settings shortcut again, with microphone wording.
         */
        fun showMicrophoneDialog(context: Context) {
            CustomAlertDialog(
                context,
                title = R.string.permission_microphone_title.string(),
                content = context.getString(
                    R.string.permission_microphone_content,
                    R.string.app_name.string()
                ),
                leftText = R.string.label_allow.string(),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        )
                    )
                }
            ).show()
        }

        /**
         * The right button sends the unhide request through unHideProfile, and rightFun runs from
         * that request's first subscriber lambda. With no title and uppercaseContent at its
         * default, isContentAllCaps = false turns caps off for the content.
         */
        fun getHiddenProfileDialog(
            context: Context,
            owner: LifecycleOwner? = null,
            rightFun: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = context.getString(R.string.hide_profile_tips),
                leftText = R.string.label_cancel.string(),
                leftBtnColor = R.color.color_666666,
                rightText = R.string.unhide.string(),
                isContentAllCaps = false,
                rightAction = {
                    unHideProfile(owner, rightFun)
                }
            )
        }

        /**
         * Like getHiddenProfileDialog, but the right button runs rightFun directly and sends no
         * request.
         */
        fun getDealBySelfHiddenProfileDialog(
            context: Context,
            rightFun: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = context.getString(R.string.hide_profile_tips),
                leftText = R.string.label_cancel.string(),
                leftBtnColor = R.color.color_666666,
                rightText = R.string.unhide.string(),
                isContentAllCaps = false,
                rightAction = rightFun
            )
        }

        /**
         * A title and tip with one left got-it button and no action, so tapping it only closes the
         * dialog.
         */
        fun getUserHiddenProfileDialog(
            context: Context
        ): Dialog {
            return CustomAlertDialog(
                context,
                title = context.getString(R.string.user_profile_hidden),
                content = context.getString(R.string.user_profile_hidden_tip),
                leftText = R.string.got_it.string(),
                leftBtnColor = R.color.text_theme
            )
        }

        /**
         * One left confirm button that runs rightFun. canceledOutSide = false turns off both back
         * and outside-touch cancelling, so the button is the user's only way to close the dialog.
         */
        fun getDisableAccountDialog(
            context: Context,
            rightFun: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                title = context.getString(R.string.disable_account_dialog_title),
                content = context.getString(
                    R.string.disable_account_dialog_tip,
                    R.string.app_name.string()
                ),
                leftText = context.getString(R.string.label_confirm),
                canceledOutSide = false,
                leftAction = rightFun
            )
        }

        /**
         * The right continue button runs rightAction at once, before the unblock request starts.
         * rightFun and blockFinishAction run later from that request's subscriber.
         * uppercaseContent = false leaves the content's caps as the layout sets them.
         */
        fun getUnblockDialog(
            context: Context,
            userId: String,
            owner: LifecycleOwner? = null,
            rightFun: (() -> Unit)? = null,
            rightAction: (() -> Unit)? = null,
            blockFinishAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = context.getString(R.string.you_must_unblock_to_use_feature),
                leftText = R.string.label_cancel.string(),
                leftBtnColor = R.color.color_666666,
                rightText = R.string.label_continue.string(),
                rightBtnColor = R.color.text_theme,
                uppercaseContent = false,
                rightAction = {
                    rightAction?.invoke()
                    unblockUser(userId, owner, rightFun, blockFinishAction)
                }
            )
        }

        /**
         * One left OK button that runs rightAction. The content is a fixed literal string, and
         * uppercaseContent is passed through to the no-title caps rule.
         */
        fun getPendingStateDialog(
            context: Context,
            owner: LifecycleOwner? = null,
            uppercaseContent: Boolean = true,
            rightFun: (() -> Unit)? = null,
            rightAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                title = "",
                content = "Your photo is being verified, please wait patiently.",
                leftText = R.string.label_ok.string(),
                leftBtnColor = R.color.text_theme,
                uppercaseContent = uppercaseContent,
                leftAction = {
                    rightAction?.invoke()
                }
            )
        }

        /**
         * The right button reads save when canSave is true, otherwise cancel. The left button
         * reads discard in upper case. Both callbacks are wrapped, so either may be null.
         */
        fun getDiscardDialog(
            context: Context,
            canSave: Boolean = false,
            contentStr: String? = null,
            rightAction: (() -> Unit)? = null,
            leftAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = contentStr?.takeUnless {
                    // Falls back to the default discard text when contentStr is null or empty.
                    it.isEmpty()
                } ?: R.string.label_discard_your_changes.string(),
                rightText = if (canSave) R.string.label_save_up.string() else R.string.label_cancel.string(),
                leftText = R.string.label_discard.string().uppercase(),
                uppercaseContent = false,
                rightAction = {
                    rightAction?.invoke()
                },
                leftAction = {
                    leftAction?.invoke()
                }
            )
        }

        /** [getDiscardDialog] with [okCallBack] on the save / cancel (right) button and [discardCallBack] on discard (left). */
        fun getDiscardDialog(context: Context, canSave: Boolean, okCallBack: () -> Unit, discardCallBack: () -> Unit): Dialog =
            getDiscardDialog(context, canSave, rightAction = okCallBack, leftAction = discardCallBack)

        /** The same with [clickBack] as the leave (left) action. */
        fun getCommentTipsDialog(context: Context, clickBack: () -> Unit): Dialog = getCommentTipsDialog(context, null, clickBack)

        /**
         * Title and content come from resources, while the buttons use literal texts. The right
         * KEEP EDITING button runs rightAction and the left LEAVE button runs leftAction.
         */
        fun getCommentTipsDialog(
            context: Context,
            rightAction: (() -> Unit)? = null,
            leftAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context = context,
                title = R.string.label_cancel_std_comment_title.string(),
                content = R.string.label_cancel_std_comment_content.string(),
                rightText = "KEEP EDITING",
                leftText = "LEAVE",
                rightAction = {
                    rightAction?.invoke()
                },
                leftAction = {
                    leftAction?.invoke()
                }
            )
        }

        /**
         * Returns the dialog unshown, with the send-feedback phrase inside the tip turned into a
         * tappable link when the phrase is found.
         */
        fun showLiveSupportDialog(context: Context, goFeedBackAction: (() -> Unit)? = null): Dialog {
            // Declared before the dialog exists so the span's click lambda can capture it. It is
            // assigned below before the dialog can be shown, which lets a tap on the link dismiss
            // it.
            var showTipDialog: CustomAlertDialog? = null
            val str = R.string.label_living_support_upgrade_tip.string()
            val pan = SpannableString(str)
            val send = R.string.label_living_support_send_feedback.string()
            // indexOf returns -1 when the tip does not contain the phrase.
            val feedBackIndex = str.indexOf(send)
            // The span is added only when the phrase starts after index 1, so a missing phrase
            // (-1) or one at index 0 or 1 gets no link. For example, a 13-character phrase at
            // index 10 gives a span from 10 up to 23, exclusive at both ends, so text inserted at
            // either edge does not join it.
            if (feedBackIndex > 1) {
                pan.setSpan(
                    MasonClickableSpan(context.color(R.color.text_theme), true, false) {
                        // Closes the tip first, then opens the feedback route, or runs
                        // goFeedBackAction in its place when one is given.
                        showTipDialog?.dismiss()
                        if (goFeedBackAction == null) {
                            go("/setting/feedback")
                        } else {
                            goFeedBackAction.invoke()
                        }
                    },
                    feedBackIndex,
                    feedBackIndex + send.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // contentNeedPan makes the content the styled pan, aligned to the start. The right
            // button logs an analytics event and then opens the upgrade screen with its openFrom
            // tag.
            showTipDialog = CustomAlertDialog(
                context = context,
                rightText = "UPGRADE",
                leftText = "LATER",
                pan = pan,
                contentNeedPan = true,
                contentGravity = Gravity.START,
                isContentAllCaps = false,
                rightAction = {
                    AnalysisHelper.logEvent("live_support_profile_guest_click")
                    goUpgrade(
                        openFrom = "live_support_profile_pay_success"
                    )
                }
            )
            return showTipDialog
        }

        /**
         * One left continue button, which runs the caller's rightAction.
         */
        fun showVideoUploadedDialog(context: Context, rightAction: (() -> Unit)? = null): Dialog {
            return CustomAlertDialog(
                context = context,
                title = "",
                content = R.string.tips_video_uploaded.string(),
                leftText = R.string.label_continue.string(),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    rightAction?.invoke()
                }
            )
        }

        /**
         * One left verify-now button that runs rightAction. The content is the same fixed text as
         * in getPendingStateDialog.
         */
        fun showVerifyDialog(
            context: Context,
            owner: LifecycleOwner? = null,
            rightFun: (() -> Unit)? = null,
            rightAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                title = "",
                content = "Your photo is being verified, please wait patiently.",
                leftText = R.string.verify_now.string(),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    rightAction?.invoke()
                }
            )
        }

        /**
         * Needs a current user, because the !! throws a NullPointerException when UserManager has
         * none. It picks the privacy key from the user's state and sends the value 0 for it.
         */
        private fun unHideProfile(owner: LifecycleOwner?, rightFun: (() -> Unit)?) {
            val user = UserManager.getInstance().user!!
            val hiddenGender = user.hiddenGender
            // A positive hiddenGender selects "hidden_gender"; zero or a negative value selects
            // "hidden_all".
            val key =
                if (hiddenGender > 0) "hidden_gender" else "hidden_all"
            // The request is composed with RxUtil.ioMain() and subscribed with owner. The first
            // lambda runs rightFun and the second is empty.
            ApiService.getApi().setProfilePrivacy(key, 0L)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(owner, {
                        rightFun?.invoke()
                    }, {
                    })
                )
        }

        /**
         * Sends the unblock request for userId through the same compose-and-subscribe chain. The
         * first subscriber lambda runs rightFun, the second is empty, and the third runs
         * blockFinishAction.
         */
        private fun unblockUser(userId: String, owner: LifecycleOwner?, rightFun: (() -> Unit)?, blockFinishAction: (() -> Unit)? = null) {
            ApiService.getApi()
                .unblockUser(userId)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(owner, {
                        rightFun?.invoke()
                    }, {
                    }, {
                        blockFinishAction?.invoke()
                    })
                )
        }
    }
}
