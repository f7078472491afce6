/*
 * Shows a help-fund screen with a three-tab pager of HelpFundFragment lists, a description with
 * bold highlights, and the contest end time taken from the contest list. initView resolves
 * contestId first, then fetches the contest, builds the fragments, binds them to the indicator,
 * fills the description and observes the view model. Tapping a tab resizes the pager to that tab's
 * content so the outer NestedScrollView scrolls everything. Go-top visibility arrives through
 * HelpFundControllerViewModel, and the go-top button writes back into it.
 */
package com.ralrofen.blog.helpfund

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.blog.R
import com.ralrofen.common.R as CR
import com.ralrofen.common.data.entity.ContestEntity
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.R as LR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.shizhefei.view.indicator.RecyclerIndicatorView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.internal.toLongOrDefault

@Route(path = "/blog/help_fund")
class HelpFundActivity : BaseActivity() {
    private val vpHelpFund by bind<ViewPager2>(R.id.vp_help_fund)
    private val indicatorHelpFund by bind<RecyclerIndicatorView>(R.id.indicator_help_fund)
    private val tvHelpFundDesc by bind<TextView>(R.id.tv_help_fund_desc)
    private val tvHelpFundTime by bind<TextView>(R.id.tv_help_fund_time)
    private val ivAddHelpFun by bind<ImageView>(R.id.iv_add_help_fun)
    private val ivJumpTop by bind<ImageButton>(R.id.iv_jump_top)
    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)

    private val viewModel by viewModels<HelpFundControllerViewModel>()
    /**
     * Titles match fragments by index, so "TOP" pairs with order type 0, "NEW" with 1 and
     * "PREVIOUS ROUNDS" with 2.
     */
    private val helpFundTitle = listOf("TOP", "NEW", "PREVIOUS ROUNDS")
    private val fragments = arrayListOf<BaseFragment>()

    private var contestId = ""
    /**
     * Thirty spaces, giving the toolbar a blank centre title whose click handler scrolls nsvRoot
     * back to the top.
     */
    private val emptyTopTitle = CharArray(30) { ' ' }.joinToString(separator = "")

    companion object {
        const val KEY_EDIT_HELP_FUND = "edit_help_fund"
    }

    override fun getLayoutId() = R.layout.activity_help_fund

    override fun initView() {
        toolbar.left(CR.drawable.icon_back).click { finish() }
        toolbar.center(emptyTopTitle).click {
            nsvRoot.scrollTo(0, 0)
        }
        val blogContestId = AppCenterManager.getInstance().blogContestId
        // Must be set before initFragment, because each fragment copies contestId into its
        // arguments when it is created. An intent extra wins over the app-wide contest id.
        contestId = intent.getStringExtra("contest_id") ?: blogContestId

        getBlogContest()
        initFragment()
        bindVp()
        buildDesc()
        initViewModel()
        ivAddHelpFun.click {
            "/blog/help_fund_add".go {
                withString("contest_id", contestId)
            }
        }
        ivJumpTop.click {
            // Posts an empty string only as a scroll-to-top signal, then hides the button until
            // onGoTopButtonDisplay shows it again.
            viewModel.onScrollPageTop.value = ""
            ivJumpTop.visible(false)
        }
    }

    private fun initFragment() {
        fragments.add(HelpFundFragment().apply {
            arguments = bundleOf("HELP_FUND_ORDER_TYPE" to 0, "contest_id" to this@HelpFundActivity.contestId)
        })
        fragments.add(HelpFundFragment().apply {
            arguments = bundleOf("HELP_FUND_ORDER_TYPE" to 1, "contest_id" to this@HelpFundActivity.contestId)
        })
        fragments.add(HelpFundFragment().apply {
            arguments = bundleOf("HELP_FUND_ORDER_TYPE" to 2, "contest_id" to this@HelpFundActivity.contestId)
        })
    }

    private fun bindVp() {
        // Swiping is off, so pages change only through the indicator, whose click listener below
        // also resizes the pager.
        vpHelpFund.isUserInputEnabled = false
        vpHelpFund.offscreenPageLimit = 1
        vpHelpFund.bindTitle2Indicator(
            indicatorHelpFund,
            helpFundTitle,
            fragments,
            supportFragmentManager,
            lifecycle,
            CR.color.text_theme,
            tabLayoutId = CR.layout.item_tab_title_fisrt_level_with_scrollbar,
            selectedFont = LR.font.mm_hind_medium,
            normalFont = LR.font.mm_hind_medium
        )
        indicatorHelpFund.setOnIndicatorItemClickListener { _, position ->
            fragments[position].view?.updatePagerHeight()
            false
        }
    }

    /**
     * Measures this view at its current width exactly and with unbounded height to get its full
     * content height. For example, a list needing 1800px inside a 1200px pager makes the pager
     * 1800px tall.
     */
    private fun View.updatePagerHeight() {
        measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Reassigning layoutParams requests a new layout, so it is done only when the height
        // actually differs.
        if (vpHelpFund.layoutParams.height != measuredHeight) {
            vpHelpFund.layoutParams =
                vpHelpFund.layoutParams.apply { height = measuredHeight }
        }
    }

    private fun initViewModel() {
        // Runs only while this activity's lifecycle is active, showing or hiding the go-top button
        // as the flag changes.
        viewModel.onGoTopButtonDisplay.observe(this, {
            ivJumpTop.visible(it)
        })
    }

    private fun getBlogContest() {
        ApiService.getApi()
            .getContestList(2)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        try {
                            // If the contest id is not in the returned list, find gives null,
                            // which is shown as the fund having ended.
                            setContestTime(it.find { contact -> contact.id == contestId })
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    },
                    onError = {}
                )
            )
    }

    private fun appendDesc() {
        SpannableStringBuilder().apply {
            append(string(R.string.label_how_get_help_fund_s3_start))
            // The amount is bold, and the INCLUSIVE_EXCLUSIVE flag keeps text appended after it
            // plain.
            append(" $100 ", StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            append(string(R.string.label_how_get_help_fund_s3_end))

        }.run {
            // Appends rather than replaces, so it must run after buildDesc has set the first
            // lines.
            tvHelpFundDesc.append(this)
        }
    }

    private fun setContestTime(item: ContestEntity?) {
        if (item == null) {
            tvHelpFundTime.text = string(R.string.label_help_fund_ended)
            ivAddHelpFun.gone()
        } else {
            ivAddHelpFun.visible()
            val endFormat = SimpleDateFormat(
                "MMM. dd, yyyy 'at' h:mm:ss aa z", Locale.US
            ).apply {
                // Fixed to Los Angeles time whatever the device zone is, and the z pattern prints
                // that zone's short name.
                timeZone = TimeZone.getTimeZone("America/Los_Angeles")
            }
            // end time is given in seconds
            val endTimeMillis = item.endTime.toLongOrDefault(0) * 1000

            SpannableStringBuilder().apply {
                append(string(R.string.label_help_fund_time_on))
                append(
                    " ${endFormat.format(endTimeMillis)}.",
                    StyleSpan(Typeface.BOLD),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

            }.run {
                tvHelpFundTime.text = this
            }
        }
    }

    private fun buildDesc() {
        SpannableStringBuilder().apply {
            append(
                string(R.string.label_how_get_help_fund),
                StyleSpan(Typeface.BOLD),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // Line breaks keep the heading and each step on their own lines, and appendDesc adds
            // the last step afterwards.
            append("\n")
            append(string(R.string.label_how_get_help_fund_s1))
            append("\n")
            append(string(R.string.label_how_get_help_fund_s2))
            append("\n")

        }.run {
            tvHelpFundDesc.text = this
        }

        appendDesc()
    }
}
