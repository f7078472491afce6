/*
 * Shows the status of an angel fund application split into three steps, and lets the user open or
 * resubmit it. getAngleStatus loads the record into currentFund, and initItemFund renders it. Each
 * step counts as complete when a certain field is non-empty, and the record's status picks between
 * a pending view, a rejected view with a resubmit button, or a plain view. Tapping a step opens
 * that step's editing screen with the whole entity attached. An UpdateAngelFundEvent from the
 * event bus replaces the entity and renders again. The click guards read the three flags, which
 * are refreshed only by initItemFund, so every change to currentFund must be followed by that
 * call.
 */
package com.ralrofen.module_center.angle_fund

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.event.UpdateAngelFundEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompAppCenter
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = CompAppCenter.AngleFund.PATH)
class AngleFundActivity : BaseActivity() {

    private val tvTip by bind<TextView>(R.id.tvTip)
    private val clProgressOne by bind<View>(R.id.clProgressOne)
    private val ivCompanyArrow by bind<ImageView>(R.id.ivCompanyArrow)
    private val ivProgressTwo by bind<ImageView>(R.id.ivProgressTwo)
    private val clProgressTwo by bind<View>(R.id.clProgressTwo)
    private val ivProgressArrow by bind<ImageView>(R.id.ivProgressArrow)
    private val ivProgressThree by bind<ImageView>(R.id.ivProgressThree)
    private val clProgressThree by bind<View>(R.id.clProgressThree)
    private val ivAnalysisArrow by bind<ImageView>(R.id.ivAnalysisArrow)
    private val ivPending by bind<ImageView>(R.id.ivPending)
    private val btnSubmit by bind<Button>(R.id.btnSubmit)
    private val tvNote by bind<TextView>(R.id.tvNote)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)

    /**
     * These completion flags are recalculated only in initItemFund. Until the first render they
     * stay false, so every step is clickable.
     */
    private var isCompanyOk = false
    private var isProgressOk = false
    private var isAnalysisOk = false
    /**
     * The whole object is replaced by the load response or by an event. The same instance is
     * passed to the step screens and is the source of every field sent on resubmit.
     */
    private var currentFund: AngleFundResultEntity = AngleFundResultEntity()
    /**
     * Holds the pending icon and gravity as defined in the layout. The rejected branch overwrites
     * both with the reject icon and Gravity.CENTER, and the pending branch uses these values to
     * restore them.
     */
    private var pendingDrawable: Drawable? = null
    private var tipGravity = Gravity.NO_GRAVITY

    override fun getLayoutId(): Int = R.layout.activity_angle_fund

    override fun initView() {
        toolbar.left(icon = com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // These are captured before any render, so they still hold the layout's original values
        // and not the reject state.
        pendingDrawable = ivPending.drawable
        tipGravity = tvTip.gravity
        initTip()
        initListener()
        getAngleStatus()
        // Registration pairs with the unregister call in onDestroy, so events stop reaching a
        // destroyed screen.
        EventBusHelper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun initListener() {
        clProgressOne.click {
            // With status 0 and all three steps complete, the application is pending review. Every
            // step tap is then ignored, so nothing can be edited.
            if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk)
                return@click
            Intent(this, FundCompanyProfileActivity::class.java).apply {
                putExtra("FUND_ID", currentFund)
                startActivity(this)
            }
        }
        clProgressTwo.click {
            if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk)
                return@click
            // Step two opens only after step one has filled in category.
            if (currentFund.category.isEmpty()) return@click
            Intent(this, FundProjectProgressActivity::class.java).apply {
                putExtra("FUND_ID", currentFund)
                startActivity(this)
            }
        }
        clProgressThree.click {
            if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk)
                return@click
            // Step three needs both earlier steps, meaning both progress_status and category must
            // be non-empty.
            if (currentFund.progress_status.isEmpty() || currentFund.category.isEmpty()) return@click
            Intent(this, FundMarketAnalysisActivity::class.java).apply {
                putExtra("FUND_ID", currentFund)
                startActivity(this)
            }
        }
        btnSubmit.click {
            saveFundCompanyInfo()
        }
    }

    private fun saveFundCompanyInfo() {
        // Only the keys of url are sent, joined by commas. Keys "a.png" and "b.png" become
        // "a.png,b.png". An empty map sends an empty string.
        val uploadUrl = if (currentFund.url.isNotEmpty()) currentFund.url.keys.joinToString(",") else ""
        showLoading()
        ApiService.getApi().resubmitAngleFund(
            currentFund.fund_id,
            currentFund.category,
            company_name = currentFund.company_name,
            competitive_advantage = currentFund.competitive_advantage,
            description = currentFund.description,
            idea_selection_reason = currentFund.idea_selection_reason,
            url = uploadUrl,
            product_usage = currentFund.product_usage,
            progress_status = currentFund.progress_status,
            revenue_strategy = currentFund.revenue_strategy,
            simple_words = currentFund.simple_words,
            top_reason = currentFund.top_reason,
            work_duration_fulltime = currentFund.work_duration_fulltime
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(success = {
                    currentFund.status = 0
                    initItemFund()
                }, error = {
                    ToastUtils.textToast(it.message)
                }, complete = {
                    dismissLoading()
                })
            )
    }

    private fun initTip() {
        tvTip.buildSpannableString {
            addText(string(R.string.label_angle_fund_tip_one), true)
            addText("\$50,000", true)
            addText(string(R.string.label_angle_fund_tip_two), true)
        }
    }

    private fun getAngleStatus() {
        dataLoading.showLoading()
        ApiService.getApi().getAngleFundResult()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
                currentFund = it
            }, error = {
                ToastUtils.textToast(it.message)
                dataLoading.showContentView()
            }, complete = {
                dataLoading.showContentView()
                initItemFund()
            }))
    }

    private fun initItemFund() {
        // Step one counts as done when category is non-empty. A done step shows the finished icon,
        // and an unfinished step shows the arrow.
        isCompanyOk = if (currentFund.category.isNotEmpty()) {
            ivCompanyArrow.setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_finished))
            true
        } else {
            ivCompanyArrow.setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_arrow))
            false
        }
        // The selected state highlights step two as reachable once step one is done. Step three
        // uses the same approach with progress_status.
        ivProgressTwo.isSelected = currentFund.category.isNotEmpty()
        clProgressTwo.isSelected = currentFund.category.isNotEmpty()
        isProgressOk = if (currentFund.progress_status.isNotEmpty()) {
            ivProgressArrow.setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_finished))
            true
        } else {
            ivProgressArrow.setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_arrow))
            false
        }
        // The step two arrow shows only after step one is done. The step three arrow at the
        // analysis check follows step two in the same way.
        ivProgressArrow.visible(isCompanyOk)
        ivProgressThree.isSelected = currentFund.progress_status.isNotEmpty()
        clProgressThree.isSelected = currentFund.progress_status.isNotEmpty()
        // Step three counts as done when competitive_advantage is non-empty.
        isAnalysisOk = if (currentFund.competitive_advantage.isNotEmpty()) {
            ivAnalysisArrow.setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_finished))
            true
        } else {
            ivAnalysisArrow.setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_arrow))
            false
        }
        ivAnalysisArrow.visible(isProgressOk)
        // Status 0 with all steps complete shows the pending view. The submit button and note are
        // hidden, and the layout's icon and gravity are restored.
        if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk) {
            ivPending.visible(true)
            ivPending.setImageDrawable(pendingDrawable)
            tvTip.text = string(R.string.label_fund_pending_tip)
            tvTip.gravity = tipGravity
            btnSubmit.gone()
            tvNote.gone()
        } else if (currentFund.status == 2 && isCompanyOk && isProgressOk && isAnalysisOk) {
            ivPending.apply {
                visible(true)
                setImageDrawable(drawable(drawableCompat = R.drawable.icon_angle_fund_reject))
            }
            tvTip.text = string(R.string.label_fund_reject_tip)
            tvTip.gravity = Gravity.CENTER
            btnSubmit.visible()
            tvNote.visible()
            ivCompanyArrow.apply {
                setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_arrow))
                visible()
            }
            ivProgressArrow.apply {
                setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_arrow))
                visible()
            }
            ivAnalysisArrow.apply {
                setImageDrawable(drawable(drawableCompat = R.drawable.icon_risk_arrow))
                visible()
            }
        } else {
            ivPending.gone()
            btnSubmit.gone()
            ivPending.visible(false)
            tvNote.gone()
        }
    }

    /**
     * Runs on the main thread because it updates views. The new entity goes through the same
     * render as a fresh load, so the flags and lock state stay consistent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateAngelFundEvent) {
        currentFund = event.fundEntity
        btnSubmit.isEnabled = true
        initItemFund()
    }
}
