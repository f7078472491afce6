/*
 * Lets the user pick a text size on a slider and previews it on sample chat bubbles before saving.
 * initView builds the toolbar, reads the saved scale to place the slider, and registers the slider
 * callback. The callback stores the chosen scale in fontSizeScale, resizes the previews and flags
 * isChange. Both the back button and Done go through selfBackPress, which only saves when isChange
 * is set and then restarts the app from the splash route. getResources pins the font scale to 1.0
 * so the system font setting does not distort the previews.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.widget.font.DensityUtils
import com.ralrofen.common.widget.font.FontSizeView
import com.ralrofen.common.widget.font.IntentUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

@Route(path = "/setting/fontSize")
class FontSizeSetActivity : BaseActivity() {

    private val imgSelfAvatar: ImageView by bind(R.id.imgSelfAvatar)
    private val tvSenderConversation: TextView by bind(R.id.tvSenderConversation)
    private val tvReceiveConversation: TextView by bind(R.id.tvReceiveConversation)
    private val tvReceiveConversationEnable: TextView by bind(R.id.tvReceiveConversationEnable)
    private val fsvFontSize: FontSizeView by bind(R.id.fsv_font_size)
    /**
     * Done button created in initView; until then the safe calls in btnEnableState do nothing.
     */
    private var rightText: TextView? = null
    private var isChange = false
    private var fontSizeScale = 1.0f
    /**
     * Slider position of the saved scale; moving back to it counts as no change.
     */
    private var defaultPos = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_usert_set_font_size
    }

    override fun initView() {
        getToolbar().apply {
            left(CommonR.drawable.icon_back).click {
                selfBackPress()
            }
            center(string(CommonR.string.font_size_preview))
            rightText = right("Done").apply {
                typeface = ResourcesCompat.getFont(context, LibsR.font.mm_hind_medium)
            }
            // Done starts disabled because nothing has been changed yet.
            btnEnableState(false)
            rightText?.click {
                AnalysisHelper.logEvent("Text_size_done_Click")
                selfBackPress()
            }
        }

        val userBean = UserManager.getInstance().user
        imgSelfAvatar.load(userBean?.avatar, "option_circle")
        initContactUsView()
        
        fsvFontSize.setChangeCallbackListener {
            val normalSize = resources.getDimensionPixelSize(CommonR.dimen.sp_stander)
            // each slider step changes the scale by 0.125, starting at 0.875
            val realScaleRatio = 0.875 + 0.125 * it
            fontSizeScale = realScaleRatio.toFloat()
            // The base dimension is converted to sp and multiplied by the scale, e.g. step 3 gives
            // 1.25 times the base size; textSize takes sp.
            changeTextSize(realScaleRatio.toFloat() * DensityUtils.px2sp(this, normalSize))
            // Compared with the saved position rather than the previous step, so returning to the
            // original size disables Done again.
            isChange = it != defaultPos
            btnEnableState(isChange)
            if (isChange) {
                AnalysisHelper.logEvent("Text_size_slide_count")
            }
        }

        var defaultSet = SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1.0f)
        // 1.375 is the scale of step 4 (0.875 + 0.125 × 4), so larger stored values are capped
        // there.
        if (defaultSet > 1.375) {
            defaultSet = 1.375f
        }
        // Inverse of the slider formula, truncated by toInt: 1.0 gives (1.0 − 0.875) / 0.125 = 1,
        // and 1.375 gives 4. Values of 0.5 or less fall back to step 1.
        defaultPos = if (defaultSet > 0.5) {
            ((defaultSet - 0.875) / 0.125).toInt()
        } else {
            1
        }
        fsvFontSize.setDefaultPosition(defaultPos)
    }

    private fun initContactUsView() {
        val key = string(R.string.text_size_contact_us)
        val style = SpannableStringBuilder(tvReceiveConversationEnable.text)
        // The view's text must contain the key so that pos is a valid start index for the span.
        val pos = tvReceiveConversationEnable.text.indexOf(key)
        val spannableString = MasonClickableSpan(
            color(CommonR.color.black),
            true,
            false,
            clickCallback = { go("/setting/feedback") }
        )
        style.setSpan(spannableString, pos, pos + key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvReceiveConversationEnable.text = style
        tvReceiveConversationEnable.movementMethod = LinkMovementMethod.getInstance()
        // Hides the highlight that LinkMovementMethod would otherwise draw on the tapped link.
        tvReceiveConversationEnable.highlightColor = Color.TRANSPARENT
    }

    private fun changeTextSize(realSp: Float) {
        tvSenderConversation.textSize = realSp
        tvReceiveConversation.textSize = realSp
        tvReceiveConversationEnable.textSize = realSp
    }

    /**
     * Maps the enabled flag to the theme colour, or to the muted colour when disabled, so the
     * button's look matches whether it can be tapped.
     */
    private fun btnEnableState(doneEnable: Boolean) {
        val resultPair = if (doneEnable) {
            Pair(true, CommonR.color.text_theme)
        } else {
            Pair(false, CommonR.color.text_sub_theme)
        }
        val enable = resultPair.first
        val textColor = resultPair.second
        rightText?.isEnabled = enable
        rightText?.setTextColor(color(textColor))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        selfBackPress()
    }

    /**
     * On yes, the scale is saved, the activity stack is cleared and the splash route is resolved
     * and started, so the new size applies on relaunch. Cancel leaves without saving.
     */
    private fun selfBackPress() {
        if (isChange) {
            CustomAlertDialog(
                this,
                message = "Restart the APP to use the new text size.",
                positiveTxt = string(LibsR.string.label_yes),
                negativeTxt = string(CommonR.string.label_cancel),
                positiveColor = CommonR.color.color_666666,
                negativeColor = CommonR.color.text_theme,
                positiveClick = {
                    SPUtils.getInstance().put("FONT_USER_SET_CONFIG", fontSizeScale)
                    val map = mapOf("text_size_select_text_size_param_key" to fontSizeScale.toString())
                    AnalysisHelper.logEvent("Text_size_select_text_size", map)
                    Flog.e("KEY_FONT_USER_SET_CONFIG:$fontSizeScale")
                    ActivityStackManager.getInstance().clearTask()
                    val ttt = ARouter.getInstance().build("/sign/splash")
                    LogisticsCenter.completion(ttt)
                    IntentUtils.toActivity(this, ttt.destination, false)
                },
                negativeClick = { finish() }
            ).show()
        } else {
            // Nothing changed, so the screen closes without a prompt.
            finish()
        }
    }

    /**
     * 用系统修改字体相当于缩放整个界面，必须修改 resources 中的 Configuration
     */
    override fun getResources(): Resources {
        //禁止 App 字体跟随系统字体变化
        val res = super.getResources()
        // Runs on every call and rewrites the shared configuration before returning it, so any
        // later system font change is reset here too.
        val config = res.configuration
        config.fontScale = 1.0f //必须是1.0*
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }
}
