/*
 * Shows an income verification screen whose content is chosen by an integer type read from the
 * launching Intent. Type 2 and type 3 each get their own icon, title and reason paragraphs, and
 * any other value gets a generic title. initView registers with the event bus, reads the type,
 * sets up the toolbar and the start button, and fills the step, reason and note texts through the
 * spannable builder. The button passes the type on to the next route. The event bus registration
 * lasts until onDestroy, and a VerifyIncomeSuccessEvent posted in that window closes the screen.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Rect
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.SuperscriptSpan
import android.text.style.TextAppearanceSpan
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.FontRes
import com.ralrofen.common.event.VerifyIncomeSuccessEvent
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.addRegisteredFlag
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/verifyIncome")
class VerifyIncomeActivity : BaseActivity() {
    /**
     * View handles come from the bind delegate by id, and the ids belong to the layout returned by
     * getLayoutId.
     */
    private val startVerify by bind<Button>(R.id.btn_verify_start)
    private val ivIncome by bind<ImageView>(R.id.ivIncome)
    private val tvContent by bind<TextView>(R.id.tvContent)
    private val tvStep by bind<TextView>(R.id.tv_step)
    private val tvNoteStr by bind<TextView>(R.id.tvNoteStr)
    private val tvNoteStrTwo by bind<TextView>(R.id.tvNoteStrTwo)
    private val verifyContent1 by bind<TextView>(R.id.verifyContent1)
    private val verifyContent2 by bind<TextView>(R.id.verifyContent2)
    private val verifyContent3 by bind<TextView>(R.id.verifyContent3)
    private val verifyContent4 by bind<TextView>(R.id.verifyContent4)
    private val verifyContent5 by bind<TextView>(R.id.verifyContent5)
    private val verifyContent6 by bind<TextView>(R.id.verifyContent6)
    private val tvWhyVerifyTip by bind<TextView>(R.id.tvWhyVerifyTip)
    private val verifyTitle by bind<TextView>(R.id.verifyTitle)

    /**
     * Stays -1 until initView reads the extra. The click handlers below read this field when
     * tapped, so they forward whatever value it holds at that moment.
     */
    var verifyType = -1

    override fun getLayoutId() = R.layout.activity_verify_income
    override fun initView() {
        // Registered first in initView and paired with the unregister in onDestroy, so the success
        // event can close the screen while it exists.
        EventBusHelper.register(this)
        // A missing extra leaves -1, which falls into the else branch of the when below.
        verifyType = intent.getIntExtra(INCOME_VERIFY_TYPE, -1)

        getToolbar().apply {
            // Both are vals with no initializer, so the compiler makes every when branch assign
            // each of them exactly once before center uses them.
            val titleRes: Int
            val titleSize: Float
            left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            // The click handler opens VerifyIncomeStatementActivity with the current type. gone()
            // then hides the icon straight away, so it stays hidden unless something makes it
            // visible again.
            val rightIv = right(com.ralrofen.common.R.drawable.icon_verify_outlined_gray, Rect(8, 8, 8, 8))
            rightIv.apply {
                click {
                    val intent = Intent(this@VerifyIncomeActivity, VerifyIncomeStatementActivity::class.java)
                    intent.putExtra(INCOME_VERIFY_TYPE, verifyType)
                    startActivity(intent)
                }
                gone()
            }
            // 2: millionaire, 3: multimillionaire
            when(verifyType) {
                2 -> {
                    titleRes = R.string.label_certified_millionaires
                    titleSize = 16.0F
                    ivIncome.setImageResource(com.ralrofen.common.R.drawable.verification_ic_millionaire)
                    tvContent.setText(R.string.label_verify_photo_method_millionaire)
                    // Only type 2 uses addRegisteredFlag on the title; type 3 sets plain text
                    // instead.
                    verifyTitle.addRegisteredFlag(string(R.string.label_why_verify_title))

                }
                3 -> {
                    titleRes = com.ralrofen.common.R.string.label_certified_multimillionaire
                    titleSize = 16.0F
                    ivIncome.setImageResource(com.ralrofen.common.R.drawable.icon_user_multimillionaire)
                    // Type 3 hides the photo method text, and the six paragraphs bound later take
                    // its place.
                    tvContent.gone()
                    verifyTitle.setText(R.string.label_why_verify_multimillionaire_title)
                }
                else -> {
                    // The generic case changes only the toolbar title and a larger size of 20f.
                    // The image, content and reason title keep their layout defaults.
                    titleRes = R.string.verify_income
                    titleSize = 20.0F
                }
            }
            // showVerify is true only for type 2, so type 3 and the default case get the toolbar
            // title without it.
            center(string(titleRes),showVerify = verifyType==2).setTextSize(titleSize)
        }

        // Forwards the same extra key to the certified route, so the next screen sees the same
        // type value.
        startVerify.click {
            go("/user/certified") {
                withInt(INCOME_VERIFY_TYPE, verifyType)
            }
        }

        //step info tip
        if (verifyType!=3) {
            val originalStr = "Become a Certified millionaire® in two steps"
            val spannableStr = SpannableStringBuilder(originalStr).apply {
                // The literal must contain ®; otherwise start is -1 and both setSpan calls get a
                // negative range. end = start + 1 covers exactly that one character.
                val start = originalStr.indexOf("®")
                val end = start + 1

                // The superscript span raises the mark, and the span below applies
                // registered_text_style over the same single character range.
                setSpan(
                    SuperscriptSpan(),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                setSpan(
                    TextAppearanceSpan(BaseApplication.gContext, com.ralrofen.libs.R.style.registered_text_style),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            tvStep.setText(spannableStr)
            initWhyVerifyTip()
            initNote()
        } else {
            // Type 3 uses plain text with no spans, binds six paragraphs instead of four, and
            // fills the second note line as well.
            tvStep.setText("Become a Certified Multimillionaire in two steps")
            bindMultimillionaireInfoView()
            tvNoteStrTwo.setText(string(R.string.new_tips_info_millionaire_verify))
            initNote()

        }

    }

    /**
     * Binds only verifyContent1 to 4 and the tip. verifyContent5 and 6 keep whatever visibility
     * the layout gives them.
     */
    private fun initWhyVerifyTip() {
        //init content
        bindCommonContent(verifyContent1,
            string(R.string.label_why_verify_title_one),
            string(R.string.label_why_verify_content_one),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )

        bindCommonContent(verifyContent2,
            string(R.string.label_why_verify_title_two),
            string(R.string.label_why_verify_content_two),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )


        bindCommonContent(verifyContent3,
            string(R.string.label_why_verify_title_three),
            string(R.string.label_why_verify_content_three),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )


        bindCommonContent(verifyContent4,
            string(R.string.label_why_verify_title_four),
            string(R.string.label_why_verify_content_four),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )


        bindWhyVerifyTip(tvWhyVerifyTip,titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold)
    }

    /**
     * Multimillionaire counterpart of initWhyVerifyTip. It also reuses the same tip built by
     * bindWhyVerifyTip.
     */
    private fun bindMultimillionaireInfoView() {
        bindCommonContent(verifyContent1,
            string(R.string.label_why_verify_multimillionaire_title_one),
            string(R.string.label_why_verify_multimillionaire_content_one),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )

        bindCommonContent(verifyContent2,
            string(R.string.label_why_verify_multimillionaire_title_two),
            string(R.string.label_why_verify_multimillionaire_content_two),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )

        bindCommonContent(verifyContent3,
            string(R.string.label_why_verify_multimillionaire_title_three),
            string(R.string.label_why_verify_multimillionaire_content_three),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )

        bindCommonContent(verifyContent4,
            string(R.string.label_why_verify_multimillionaire_title_four),
            string(R.string.label_why_verify_multimillionaire_content_four),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )

        // Made visible before binding, because only this path uses the fifth and sixth paragraphs.
        verifyContent5.visible()
        bindCommonContent(verifyContent5,
            string(R.string.label_why_verify_multimillionaire_title_five),
            string(R.string.label_why_verify_multimillionaire_content_five),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )

        verifyContent6.visible()
        bindCommonContent(verifyContent6,
            string(R.string.label_why_verify_multimillionaire_title_six),
            string(R.string.label_why_verify_multimillionaire_content_six),
            titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
        )

        bindWhyVerifyTip(tvWhyVerifyTip,titleFontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold)
    }

    /**
     * Builds one paragraph: the title in the theme colour, bold unless isBold is false, and in
     * titleFontRes when given, followed by the content unstyled. Both pieces pass false as the
     * second addText argument.
     */
    private fun bindCommonContent(textview: TextView,
                                  titleStr:String,
                                  contetnStr:String,
                                  isBold:Boolean = true,
                                  @FontRes titleFontRes:Int? = null)
    {
        // Resolved through the TextView on every call. Callers do not pass a colour.
        val colorTheme = textview.color(com.ralrofen.common.R.color.text_theme)
        textview.buildSpannableString {
            addText(titleStr, false) {
                config(colorTheme, isBold, false, titleFontRes)
            }
            addText(contetnStr,false)
        }
    }

    /**
     * The default for color is computed from the textview parameter declared before it. The text
     * is built from a styled title, plain content, and a bold piece whose block opens the in-app
     * web page route.
     */
    private fun bindWhyVerifyTip(textview:TextView,
                                 color: Int = textview.color(com.ralrofen.common.R.color.text_theme),
                                 isBold:Boolean = true,
                                 @FontRes titleFontRes:Int? = null
    ){
        textview.buildSpannableString {
            addText(
                string(R.string.label_why_verify_title_five),
                false
            ) {
                config(color, isBold, false, titleFontRes)
            }

            addText(
                string(R.string.label_why_verify_content_five),
                isNeedEndSpace = false
            )

            // Unlike the two pieces before it, this piece passes isNeedEndSpace = true.
            addText(
                string(R.string.label_why_verify_content_five_according),
                isNeedEndSpace = true,
            ) {
                config(color, true, false) {
                    go(
                        "/setting/web_page"
                    ) {
                        // The route receives the page title under web_title and the address from a
                        // string resource under web_url.
                        withString(
                            "web_title",
                            string(com.ralrofen.common.R.string.label_review_article)
                        )

                        withString(
                            "web_url",
                            string(R.string.label_why_verify_content_five_url)
                        )
                    }
                }
            }
        }
    }
    /**
     * Called in both branches of initView. It builds the consent sentence in tvNoteStr: formatted
     * text, a policy link, "and", a privacy link, and a closing period.
     */
    private fun initNote() {
        val colorTheme = color(com.ralrofen.common.R.color.text_theme)
        tvNoteStr.buildSpannableString {
            // The tip string is formatted with the setting_about_copyRight_since text as its
            // argument.
            addText(string(R.string.new_tips_info_verify_id_1,string(com.ralrofen.common.R.string.setting_about_copyRight_since)), true)
            addText(string(com.ralrofen.common.R.string.setting_title_policy), true) {
                config(colorTheme, true, false) {
                    go(
                        "/setting/web_page"
                    ) {
                        withString(
                            "web_title",
                            string(com.ralrofen.common.R.string.label_privacy_policy)
                        )

                        withString(
                            "web_url",
                            "https://www.app-host.example/" + string(com.ralrofen.common.R.string.privacyPolicy_url)
                        )
                    }
                }
            }
            addText("and", true)
            addText(
                string(com.ralrofen.common.R.string.privacyPolicy_title), true
            ) {
                config(colorTheme, true, false) {
                    // This link goes straight to the privacy route with no extras, unlike the web
                    // page link above.
                    go("/setting/privacy_safe_guarder")
                }
            }
            // The period passes false, unlike the earlier pieces, which pass true.
            addText(".", false)
        }

    }

    /**
     * MAIN delivery means finish runs on the main thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIncomeSuccessEvent(event: VerifyIncomeSuccessEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here ends the registration made in initView, so later success events no
        // longer reach this instance.
        EventBusHelper.unregister(this)
    }

    companion object {
        /**
         * Key shared by the Intent to VerifyIncomeStatementActivity and the certified route.
         * Receivers must read the type under this exact string.
         */
        const val INCOME_VERIFY_TYPE = "Income_Verify_Type"

    }
}
