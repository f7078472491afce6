/*
 * Shows a three-page pride month banner and records the user's choice about the rainbow badge.
 * initView reads where the screen was opened from, fills the banner and wires up the two buttons.
 * Both buttons go through actionLgbtMonth, which saves the choice to the profile and closes the
 * screen once the server answers. Only the claiming path posts an event carrying openFrom and logs
 * an analytics event.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PrideMonthBannerEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.LightUpPrideMonthEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.PrideMonthBannerAdapter
import com.ralrofen.user.view.LgbtCircleIndicator
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

@Route(path = "/user/pride/month")
class PrideMonthActivity:BaseActivity() {

    private val lgbtBanner: Banner<PrideMonthBannerEntity, PrideMonthBannerAdapter> by bind(
        R.id.lgbtBanner
    )
    /**
     * Set in initView from the KEY_OPEN_FROM extra, falling back to KEY_OPEN_FROM_MAIN, and later
     * forwarded inside LightUpPrideMonthEvent.
     */
    private var openFrom: String = ""
    private lateinit var prideMonthBannerAdapter: PrideMonthBannerAdapter

    /**
     * Paired by index with prideMonthBannerBgList in initLgbtBanner. Both arrays must keep the
     * same length and order, because a longer content array would index past the drawables.
     */
    private val prideMonthBannerContentList = intArrayOf(
        R.string.label_pride_month_banner_content_one,
        R.string.label_pride_month_banner_content_two,
        R.string.label_pride_month_banner_content_three
    )

    private val prideMonthBannerBgList = intArrayOf(
        R.drawable.icon_pride_month_banner_one,
        R.drawable.icon_pride_month_banner_two,
        R.drawable.icon_pride_month_banner_three
    )

    /**
     * Starts empty and gets three entries on each initLgbtBanner call, so a second call would
     * append duplicate pages.
     */
    private val prideMonthBannerList = mutableListOf<PrideMonthBannerEntity>()

    override fun getLayoutId(): Int {
        return R.layout.activity_pride_month
    }

    override fun initView() {
        UltimateBarX.with(this).transparent().light(true).applyStatusBar()
        openFrom = intent.getStringExtra("KEY_OPEN_FROM") ?: "KEY_OPEN_FROM_MAIN"
        initLgbtBanner()
        initListener()
    }

    private fun initListener() {
        findViewById<View>(R.id.tvNotPrideForMe).click {
            actionLgbtMonth(false)
        }

        findViewById<View>(R.id.tvGetBadge).click {
            actionLgbtMonth(true)
        }
    }

    /**
     * Sends gotPrideBadge as 1 for a claim or 0 for a decline, together with the current time; for
     * example, 1700000000123 ms becomes 1700000000. The returned user replaces the cached one
     * before the screen closes, so later reads see the new badge state. The error callback is
     * empty, so on failure the screen stays open, and only the third callback clears the loading
     * indicator.
     */
    private fun actionLgbtMonth(lightUp: Boolean = false) {
        showLoading()
        ApiService.api.updateProfile(
            HttpParam.valueOf(
                "user[gotPrideBadge]" to if (lightUp) 1 else 0,
                // popup time is sent in seconds
                "user[lastPrideBadgePopupTime]" to System.currentTimeMillis() / 1000
            )
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<UserEntity>(
                    this,
                    {
                        UserManager.getInstance().user = it
                        if (lightUp) {
                            EventBusHelper.post(LightUpPrideMonthEvent(openFrom))
                            AnalysisHelper.logEvent("Rainbow_Badge_Claims")
                            finish()
                        } else {
                            finish()
                        }
                    },
                    {
                    },
                    {
                        dismissLoading()
                    }
                )
            )
    }

    private fun initLgbtBanner() {
        // Builds one entity per content string, takes the background at the same index and
        // resolves the text now, so the adapter receives finished strings.
        prideMonthBannerContentList.forEachIndexed { index, contentRes ->
            val bannerEntity = PrideMonthBannerEntity(
                bg = prideMonthBannerBgList[index],
                content = string(contentRes)
            )
            prideMonthBannerList.add(bannerEntity)
        }
        prideMonthBannerAdapter = PrideMonthBannerAdapter(this@PrideMonthActivity, prideMonthBannerList)
        lgbtBanner.addBannerLifecycleObserver(this)
            .setAdapter(prideMonthBannerAdapter)
            .setIndicator(CircleIndicator(this))
        lgbtBanner.setIndicator(LgbtCircleIndicator(this))
    }
}
