/*
 * Shows the outcome of a millionaire or billionaire test using the score and type held in a view
 * model shared with the host activity. setData sorts the score into one of five bands and picks a
 * headline, a description and an image per band and type. It runs once at setup and again whenever
 * the score changes. Retake works by writing a route into the shared currentPage value rather than
 * navigating directly. All four share icons send the same text URL, fixed from the type at setup.
 */
package com.ralrofen.module_center.millionairetest

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/main_millionaire_result")
class MillionaireTestResultFragment : BaseFragment() {

    /**
     * Scoped to the activity, so the test screen and this result screen read and write the same
     * score, type and currentPage values.
     */
    private val millionaireTestViewModel: MillionaireTestViewModel by activityViewModels()

    private val tvScore: TextView by bind(R.id.tv_score)
    private val tvContent: TextView by bind(R.id.tv_content)
    private val ivScore: ImageView by bind(R.id.iv_score)
    private val finishBtn: TextView by bind(R.id.finishBtn)
    private val tvTryAgain: TextView by bind(R.id.tv_try_again)
    private val ivShareFacebook: ImageView by bind(R.id.ivShareFacebook)
    private val ivShareTwitter: ImageView by bind(R.id.ivShareTwitter)
    private val ivSharePinterest: ImageView by bind(R.id.ivSharePinterest)
    private val ivShareTumblr: ImageView by bind(R.id.ivShareTumblr)

    override fun initView(root: View) {
        tvScore.keepOriginTextSize(24f)
        finishBtn.click {
            requireActivity().finish()
        }
        val textColor = color(com.ralrofen.common.R.color.text_theme)
        tvTryAgain.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_try_again), false) {
                config(
                    textColor,
                    true,
                    false
                )
            }
        }
        tvTryAgain.click {
            // type 1 is the millionaire test, anything else the billionaire test
            AnalysisHelper.logEvent(if ((millionaireTestViewModel.type.value ?: 1) == 1) "AppCenter_Mi_Retake_Click" else "AppCenter_Bi_Retake_Click")
            // Whatever observes currentPage performs the switch; this fragment only publishes the
            // target route.
            millionaireTestViewModel.currentPage.value = "/tabAppCenter/main_millionaire_test"
        }
        // Uses the fragment as lifecycle owner; updates arriving after setup redraw the result
        // without recreating the view.
        millionaireTestViewModel.score.observe(this) {
            setData(it)
        }
        // Draws immediately; a missing score counts as 0.0, which lands in the lowest band.
        setData(millionaireTestViewModel.score.value ?: 0.0)
        // Read once here, so a later type change does not alter the shared URL. Type 2 maps to
        // BillionaireTest; null or any other value maps to millionaireTest.
        val type = millionaireTestViewModel.type.value
        shareUrl =
            "https://www.app-site.example/" + when (type) {
                2 -> "BillionaireTest"
                else -> "millionaireTest"
            }
        ivShareFacebook.click { goToShare() }
        ivShareTwitter.click { goToShare() }
        ivSharePinterest.click { goToShare() }
        ivShareTumblr.click { goToShare() }
    }

    /**
     * Stays empty until initView runs; every share click is registered after the assignment.
     */
    private var shareUrl = ""

    /**
     * Sends the URL as plain text through ACTION_SEND, leaving the target app to the system.
     */
    private fun goToShare() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl)
        intent.type = "text/plain"
        startActivity(intent)
    }

    /**
     * Bands are below 30, 30 to under 50, 50 to under 70, 70 to under 90, and 90 or more. Only the
     * lowest band for a non-1 type shows the real score: 12.5 gives "12.5%". The middle bands show
     * a fixed figure instead, so 65 shows "60%" with the low-score image, and 85 shows "80%" with
     * the middle image. NaN fails every comparison, so the views keep what they showed before.
     */
    private fun setData(s: Double) {
        val type = millionaireTestViewModel.type.value ?: 1
        if (s < 30) {
            if (type == 1) {
                tvScore.text = string(R.string.string_millionaire_result_less_30)
                tvContent.text = string(R.string.string_millionaire_test_less30)
            } else {
                tvScore.text = string(R.string.you_have_chance, "$s%")
                tvContent.text = string(R.string.string_billionaire_test_less30)
            }
            ivScore.setImageResource(R.drawable.millionaire_test_low_score)
        } else if (s >= 30 && s < 50) {
            tvScore.text = string(R.string.you_have_chance, "40%")
            ivScore.setImageResource(R.drawable.millionaire_test_low_score)
            if (type == 1) {
                tvContent.text = string(R.string.string_millionaire_test_40)
            } else {
                tvContent.text = string(R.string.string_billionaire_test_40)
            }
        } else if (s >= 50 && s < 70) {
            tvScore.text = string(R.string.you_have_chance, "60%")
            ivScore.setImageResource(R.drawable.millionaire_test_low_score)
            if (type == 1) {
                tvContent.text = string(R.string.string_millionaire_test_60)
            } else {
                tvContent.text = string(R.string.string_billionaire_test_60)
            }
        } else if (s >= 70 && s < 90) {
            tvScore.text = string(R.string.you_have_chance, "80%")
            ivScore.setImageResource(R.drawable.millionaire_test_milldle)
            if (type == 1) {
                tvContent.text = string(R.string.string_millionaire_test_80)
            } else {
                tvContent.text = string(R.string.string_billionaire_test_80)
            }
        } else if (s >= 90) {
            if (type == 1) {
                tvScore.text = string(R.string.millionaire_test_title_100)
                tvContent.text = string(R.string.string_millionaire_test_100)
                ivScore.setImageResource(R.drawable.millionaire_test_full_marks)
            } else {
                tvScore.text = string(R.string.billionaire_test_title_100)
                tvContent.text = string(R.string.string_billionaire_test_100)
                ivScore.setImageResource(R.drawable.billionaire_test_full_marks)
            }
        }
    }

    /**
     * Supplies the layout that the bound views above are looked up in.
     */
    override val layoutResId: Int
        get() = R.layout.fragment_millionaire_test_result

}
