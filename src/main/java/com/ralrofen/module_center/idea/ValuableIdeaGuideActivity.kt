/*
 * Shows a guide screen with a back button, a send button that routes to
 * /tabAppCenter/innovation_idea, a text block with three phrases set in bold, and two cards that
 * open a certificate preview dialog. initView wires the click listeners first, then fixes the text
 * size of the two card labels and builds the styled text. Both cards share a single preview method
 * that tells the dialog which card was tapped.
 */
package com.ralrofen.module_center.idea

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Typeface
import android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.dialog.PreviewCertificateDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/innovation_idea_guide")
class ValuableIdeaGuideActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_valuable_idea_guide

    private val ivBack by bind<View>(R.id.iv_back)
    private val tvSend by bind<View>(R.id.tv_send)
    private val tvMarketing by bind<TextView>(R.id.tv_marketing)
    private val tvProduct by bind<TextView>(R.id.tv_product)
    private val ideaName by bind<TextView>(R.id.idea_name)
    private val csProduct by bind<ConstraintLayout>(R.id.iv_product)
    private val csMarketing by bind<ConstraintLayout>(R.id.iv_marketing)
    private val tvShareIdeas by bind<TextView>(R.id.tv_share_ideas)

    override fun initView() {
        initListener()
        tvMarketing.keepOriginTextSize(14f)
        tvProduct.keepOriginTextSize(14f)
        // Each phrase below is bolded only if the full content string contains it. indexOf finds
        // only the first occurrence, so a phrase that appears twice is bolded once.
        val ss = SpannableString(string(R.string.str_valuable_idea_content))
        // Without this guard indexOf would return -1, and SpannableString rejects a negative span
        // start.
        if (string(R.string.str_valuable_idea_content).contains(string(R.string.content_dollar))) {
            // The span ends at the start index plus the phrase length. For example, a 7-character
            // phrase found at index 12 is bolded over [12, 19). SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // text inserted at either edge from becoming bold.
            ss.setSpan(
                StyleSpan(Typeface.BOLD),
                ss.indexOf(string(R.string.content_dollar)),
                ss.indexOf(string(R.string.content_dollar)) + string(R.string.content_dollar).length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (string(R.string.str_valuable_idea_content).contains(string(R.string.content_product_innovator))) {
            ss.setSpan(
                StyleSpan(Typeface.BOLD),
                ss.indexOf(string(R.string.content_product_innovator)),
                ss.indexOf(string(R.string.content_product_innovator)) + string(R.string.content_product_innovator).length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (string(R.string.str_valuable_idea_content).contains(string(R.string.content_marketing_innovator_certificate))) {
            ss.setSpan(
                StyleSpan(Typeface.BOLD),
                ss.indexOf(string(R.string.content_marketing_innovator_certificate)),
                ss.indexOf(string(R.string.content_marketing_innovator_certificate)) + string(R.string.content_marketing_innovator_certificate).length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // The SpannableString is set directly, so the bold spans built above are kept in the
        // displayed text.
        tvShareIdeas.text = ss
    }

    private fun initListener() {
        ivBack.click { onBackPressed() }
        tvSend.click { "/tabAppCenter/innovation_idea".go() }
        csProduct.click {
            preValuableView(csProduct)
        }
        csMarketing.click {
            preValuableView(csMarketing)
        }
    }


    private fun preValuableView(view: View) {
        // The second argument is true only when the product card was tapped and false for the
        // marketing card. The trailing callback is empty, so closing the dialog triggers nothing
        // here.
        PreviewCertificateDialog(
            this@ValuableIdeaGuideActivity,
            view == csProduct
        ) { }.show()
    }
}
