/*
 * Shows a full-screen match dialog with both avatars, the matched user's name and age, an expiry
 * tip, and an input for sending a first message. onCreate inflates the layout, wires views in
 * initView, then settles canChat: gold users get it at once, and others get it from an
 * asynchronous canChat request. Tapping send gates on canChat, hands the trimmed text to the
 * message service, toasts the result and logs the attempt. The send button's enabled state follows
 * the input through updateSend, show clears "matched" badges and logs a view, and dismiss may open
 * a rate dialog.
 */
package com.ralrofen.common.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.core.view.WindowCompat
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import java.util.Locale

/**
 * openFrom is sent as the "from" analytics value, and dismiss compares it with "Spark".
 */
class MatchDialog constructor(
    context: Context,
    private val listUserEntity: ListUserEntity,
    private val openFrom: String
) :
    Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog) {

    private val etInput by bind<EditText>(R.id.et_input)
    private val tvSend by bind<TextView>(R.id.tv_send)
    private val tvCancel by bind<TextView>(R.id.tv_keep_swiping)

    private val llIceBreak by bind<View>(R.id.llIceBreak)

    private val tvExpiresTip by bind<TextView>(R.id.tvExpiresTip)
    private val ivWhyExpired by bind<ImageView>(R.id.iv_why_expired)
    private val ivClose by bind<ImageView>(R.id.iv_close)
    /**
     * Starts false, so until the request answers, a non-gold user's send tap goes to the upgrade
     * screen instead of sending.
     */
    private var canChat = false

    private val topSpace by bind<Space>(R.id.top_guideline)

    private val tvUserInfo by bind<TextView>(R.id.tvUserInfo)

    private val ivMyself by bind<ImageView>(R.id.iv_match_myself)
    private val ivMatchUser by bind<ImageView>(R.id.iv_match_user)

    // 选择的预设语句
    private var chooseMsg = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(UIHelper.inflate(context, R.layout.dialog_match))
        initView()

        if (UserManager.instance.user?.isGold == true) {
            canChat = true
        } else {
            initCanChat()
        }
    }

    private fun initCanChat() {
        if (UserManager.instance.user?.isGold == true) {
            // 金牌会员可以聊天
            canChat = true
            return
        }

        // If there is no user or userId, or the receiver id is not all digits, no request is made
        // and canChat keeps its false default.
        UserManager.instance.user?.userId?.toInt()?.let { myUserId ->
            if (listUserEntity.userId.myIsDigitsOnly()) {
                val currentReceiverId = listUserEntity.userId.toInt()
                // A successful result sets canChat to the server's answer, and any error forces it
                // back to false.
                ApiService.api.canChat(myUserId, currentReceiverId)
                    .compose(RxUtil.newMain())
                    .subscribe(HttpResultSubscriber(_canChatResult = {
                        canChat = it.result
                    }, _error = {
                        canChat = false
                    }))
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Insets are set up before content is bound so the top spacer and input get their margins
        // from the first layout.
        fullWindowsInset()
        initPaddingBySendView()

        ivMatchUser.load(
            imgUrl = listUserEntity.avatar,
            origin = 406,
            cropInfo = listUserEntity.cropInfo
        )
        ivMyself.load(
            imgUrl = UserManager.instance.user?.avatar,
            origin = 406,
            cropInfo = UserManager.instance.user?.photos?.firstOrNull()?.cropInfo
        )

        tvCancel.click {
            hideKeyBoard()
            this.cancel()
        }

        ivClose.click {
            hideKeyBoard()
            this.cancel()
        }

        // Only afterTextChanged matters: every edit, including clear() after a send, re-runs
        // updateSend.
        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateSend()
            }
        })

        tvSend.click {
            // updateSend disables the button for blank input, so this trimmed text is normally
            // non-empty when the tap arrives.
            val message = etInput.text.toString().trim()

            // Returning here skips sending and the analytics event below.
            if (!canChat) {
                goUpgrade(openFrom = "MATCH_DIALOG_SEND")
                return@click
            }

            // A null service yields a null result, which the check below treats the same as a
            // failed send.
            val isSuccess = MessageProvider.instance.service?.sendMessage(
                message,
                listUserEntity.userId,
                listUserEntity.roomId
            )

            // On success the input is cleared, the one-time rate dialog may appear, and cancel
            // ends the dialog, which also runs the dismiss override.
            if (isSuccess == true) {
                etInput.text.clear()
                ToastUtils.textToast(
                    string(R.string.message_sent),
                    ToastUtils.TOAST_LEVEL_SUCCESS
                )
                showRateUsDialog()
                this.cancel()
            } else {
                ToastUtils.textToast(
                    string(R.string.message_not_deliverd),
                    ToastUtils.TOAST_LEVEL_FAIL
                )
            }

            // Logged for both success and failure; "Icebreaker" is true only when the trimmed
            // message exactly equals the picked preset.
            AnalysisHelper.logEvent(
                "Matches_Page_icebreaker_Send_Touch",
                mapOf(
                    "from" to openFrom,
                    "Icebreaker" to (chooseMsg == message).toString(),
                    "Result" to (isSuccess == true).toString()
                )
            )
        }

        llIceBreak.click {
            // A null content from the chooser leaves the input and chooseMsg untouched.
            IceBrokenChooseContentDialog(context) { _, content ->
                content?.let {
                    etInput.setText(it)
                    etInput.setSelection(it.length)
                    updateSend()
                    chooseMsg = it
                    AnalysisHelper.logEvent(
                        "Matches_Page_icebreaker_Touch",
                        mapOf(
                            "from" to openFrom
                        )
                    )
                }

            }.show()
        }

        // Chooses an object pronoun from gender, with "them" for any other value, and lowercases
        // it for insertion into the expiry text.
        val her = when {
            TypeConfig.instance.isMale(listUserEntity.gender) -> {
                string(R.string.him)
            }
            TypeConfig.instance.isFemale(listUserEntity.gender) -> {
                string(R.string.her)
            }
            else -> {
                string(R.string.them)
            }
        }.lowercase()
        tvExpiresTip.text = string(R.string.content_expires_match_dialog, her)
        // The end image is made tappable to open the same explanation as ivWhyExpired; a
        // transparent highlight color hides the tap highlight on that span.
        tvExpiresTip.addEndImage(R.drawable.tip_match_dialog, {
            CustomAlertDialog.showWhyMatchesExpiredDialog(context)
        })
        tvExpiresTip.setHighlightColor(Color.TRANSPARENT)

        ivWhyExpired.click {
            CustomAlertDialog.showWhyMatchesExpiredDialog(context)
        }

        // For example, username "sam" and age 25 display as "SAM, 25".
        tvUserInfo.text = "${listUserEntity.username.uppercase()}, ${listUserEntity.age}"

        // Runs once at setup, so an empty input starts with the button disabled and grey.
        updateSend()

        tvExpiresTip.keepOriginTextSize(16f)
        etInput.keepOriginTextSize(15f)
        tvSend.keepOriginTextSize(15f)
    }

    private fun initPaddingBySendView() {
        // Posting waits for layout, so tvSend.width is measured rather than 0. The end padding
        // equal to that width keeps typed text from reaching the send view's area.
        etInput.post {
            val paddingStartEnd = 12.dp2Px()
            val paddingTopBottom = 28.dp2Px()
            etInput.setPadding(
                paddingStartEnd, paddingTopBottom, tvSend.width, paddingTopBottom
            )
        }
    }

    private fun fullWindowsInset() {
        window?.apply {
            // Lets content draw behind the system bars; light-status-bar appearance is turned off
            // and both bars are made transparent.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            WindowCompat.getInsetsController(this, decorView)?.isAppearanceLightStatusBars = false
            navigationBarColor = Color.TRANSPARENT
            statusBarColor = Color.TRANSPARENT
        }

        // With decor fitting off, these margins keep the top spacer below the status bar and the
        // input clear of the bottom insets.
        topSpace.fixInsetsByMargin(edge = WindowInsetsEdge.HEADER)
        etInput.fixInsetsByMargin(edge = WindowInsetsEdge.CONTENT)

    }

    private fun updateSend() {
        // Whitespace-only input counts as empty, so "   " leaves send disabled.
        if (etInput.text?.trim().toString().isNotEmpty()) {
            tvSend.isEnabled = true
            tvSend.setTextColor(context.color(R.color.text_theme))
        } else {
            tvSend.isEnabled = false
            tvSend.setTextColor(context.color(R.color.color_888888))
        }
    }

    override fun show() {
        super.show()
        // Opening the dialog clears pending "matched" badges before the view event is logged.
        BadgeManager.instance.deleteNewBadges(type = "matched")
        Flog.e("lifeCycle dialog", "show==" + this::class.java.name)
        AnalysisHelper.logEvent("Matches_Page_View", mapOf("from" to openFrom))
    }

    override fun dismiss() {
        super.dismiss()
        // Runs on every close, including cancel, so any exit from a "Spark" match with a verified
        // or gold user opens a RateUsDialog with hasGold set.
        if ((listUserEntity.isVerified == true || listUserEntity.isGold == true)
            && openFrom == "Spark"
        ) {
            RateUsDialog(context, hasGold = true).show()
        }
    }

    private fun hideKeyBoard() {
        // Any exception while hiding the keyboard is printed and swallowed, so closing continues.
        try {
            val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null && imm.isActive) {
                imm.hideSoftInputFromWindow(etInput.applicationWindowToken, 2)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches outside etInput hide the keyboard, then normal dialog touch handling proceeds.
        hideInputWhenTouchOtherView(event, listOf(etInput))
        return super.onTouchEvent(event)
    }

    private fun showRateUsDialog() {
        // 评分弹窗只展示一次
        val hasShowRateInMatch = SharedPreferenceUtil.get("key_is_show_rate_in_match", false)
        // After the first display the flag is stored as true, so later successful sends skip this
        // dialog.
        if (!hasShowRateInMatch) {
            RateUsDialog(context).show()
            SharedPreferenceUtil.put("key_is_show_rate_in_match", true)
        }
    }
}
