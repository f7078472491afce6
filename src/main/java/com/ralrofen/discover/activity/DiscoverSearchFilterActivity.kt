/*
 * Shows the discover search filter as two tabbed fragment pages and saves the result. Before the
 * view is built it copies the stored filter, fits its height range to the configured height list
 * and publishes both the stored and edited entities through the shared view model. Each new entity
 * the view model emits replaces the working copy and re-checks whether the update button should be
 * enabled. Saving turns heights at the configured bounds back to 0, stores the filter and posts an
 * update event only if it differs, then closes. EventBus registration made in initView is released
 * in onDestroy.
 */
package com.ralrofen.discover.activity

import android.content.Intent
import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.TextView
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateSearchFilterEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateTextName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.R
import com.ralrofen.discover.fragment.BasicsSearchFragment
import com.ralrofen.discover.fragment.PremiumSearchFragment
import com.ralrofen.discover.viewmodel.DiscoverSearchModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.shizhefei.view.indicator.FixedIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/discover/srarchFilter")
class DiscoverSearchFilterActivity : BaseActivity() {
    /**顶部选项卡*/
    private val fivTop: FixedIndicatorView by bind(R.id.tl_top)
    private val vpContent: ViewPager2 by bind(R.id.vp_content)
    private val fragments = ArrayList<BaseFragment>()
    private val titles = ArrayList<String>()
    private val viewModel: DiscoverSearchModel by viewModels()

    /**
     * The old entity is the manager's own instance, while the working entity starts as its copy(),
     * so the start-up height fixes touch only the copy until save stores it.
     */
    private lateinit var oldSearchFilterEntity: FilterEntity
    private lateinit var searchFilterEntity: FilterEntity

    /**更新按钮可否点击的改变*/
    private lateinit var rightText: TextView

    /**
     * Height range of the working copy as it stood after initFilterEntity; haveChange compares
     * against it to decide whether the user moved the height range.
     */
    private var oldMinHeight: Int = 0
    private var oldMaxHeight: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_discover_search_filter
    }

    /**
     * Must run before initView so both entities and the view model values exist before fragments
     * and observers are created.
     */
    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        initFilterEntity()
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(getString(com.ralrofen.common.R.string.label_search_filters))
        rightText = toolbar.right(getString(com.ralrofen.libs.R.string.label_update), font = com.ralrofen.libs.R.font.hind_semibold)
        rightText.click {
            save()
        }
        initFragments()
        initViewPager()

        // LiveData delivers the value set in initFilterEntity once the activity is active, so the
        // button state is set on entry as well as after each change; rightText is assigned above
        // and must stay before this observer.
        viewModel.newSearchFilterEntity.observe(this) {
            searchFilterEntity = it
            updateResetStatus()
        }

        EventBusHelper.register(this)
    }

    private fun initViewPager() {
        // 用户放大字体时按比例缩小选项卡字号
        val fontSize = if (UserManager.getInstance().userSetFontScale > 1F) 14 / UserManager.getInstance().userSetFontScale else 14
        vpContent.bindTitle2Indicator(
            fivTop, titles, fragments, supportFragmentManager, lifecycle,
            com.ralrofen.common.R.color.text_theme, com.ralrofen.common.R.color.text_theme,
            tabLayoutId = R.layout.item_tab_search, normalTextSize = fontSize.toInt(), selectedTextSize = fontSize.toInt(),
            normalFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            selectedFont = com.ralrofen.libs.R.font.mm_hind_bold,
            scrollBarColor = com.ralrofen.common.R.color.text_theme
        )
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // 滑动展示选项卡遮罩
                fivTop.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
        })
    }

    /**初始化筛选实体类*/
    private fun initFilterEntity() {
        oldSearchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity
        searchFilterEntity = oldSearchFilterEntity.copy()
        viewModel.oldSearchFilterEntity.value = oldSearchFilterEntity
        viewModel.newSearchFilterEntity.value = searchFilterEntity

        val heightEntity = TypeConfig.getInstance().getTypeHeight()
        // The first key is taken as the lower bound and the last as the upper, so the list must be
        // non-empty (last() throws on empty) and ordered.
        val maxHeight = heightEntity.data.last().key
        val minHeight = heightEntity.data[0].key

        // 如果筛选的身高不在限制范围内，进行初始化
        if (minHeight > searchFilterEntity.minHeight || searchFilterEntity.minHeight > maxHeight) {
            searchFilterEntity.minHeight = minHeight.toInt()
        }
        if (minHeight > searchFilterEntity.maxHeight || searchFilterEntity.maxHeight > maxHeight) {
            searchFilterEntity.maxHeight = maxHeight.toInt()
        }

        // 出现身高在上下限值相反的情况---交换min和max
        if (searchFilterEntity.minHeight > searchFilterEntity.maxHeight) {
            val temp = searchFilterEntity.maxHeight
            searchFilterEntity.maxHeight = searchFilterEntity.minHeight
            searchFilterEntity.minHeight = temp
        }

        oldMinHeight = searchFilterEntity.minHeight
        oldMaxHeight = searchFilterEntity.maxHeight
    }

    private fun initFragments() {
        titles.add(string(com.ralrofen.common.R.string.label_BASIC))
        fragments.add(BasicsSearchFragment())
        titles.add(
            getString(if (UserManager.getInstance().user?.isGold == true) R.string.label_advanced
            else R.string.label_advanced_premium)
        )
        fragments.add(PremiumSearchFragment())
    }

    /**保存*/
    private fun save() {
        val params = mutableMapOf<String, String>()
        searchFilterEntity.minAge.let {
            if (it != oldSearchFilterEntity.minAge) {
                params["user[matchAgeMin]"] = it.toString()
            }
        }
        searchFilterEntity.maxAge.let {
            if (it != oldSearchFilterEntity.maxAge) {
                params["user[matchAgeMax]"] = it.toString()
            }
        }
        // Runs before the comparison in saveFilterAndFinish, so a range covering the whole list is
        // stored as 0, matching the form initFilterEntity widened it from.
        deleteMinAndMaxHeight()
        saveFilterAndFinish()
    }

    /**如果筛选的身高是最小和最大值则恢复为0*/
    private fun deleteMinAndMaxHeight() {
        val heightEntity = TypeConfig.getInstance().getTypeHeight()
        val maxHeight = heightEntity.data.last().key
        val minHeight = heightEntity.data[0].key

        // Example with keys 140 to 220: a range of 140–220 is saved as 0–0, while 150–220 becomes
        // 150–0.
        if (searchFilterEntity.minHeight == minHeight.toInt()) {
            searchFilterEntity.minHeight = 0
        }
        if (searchFilterEntity.maxHeight == maxHeight.toInt()) {
            searchFilterEntity.maxHeight = 0
        }
    }

    /**保存成功关闭当前页*/
    private fun saveFilterAndFinish() {
        // Compares string forms, so it relies on FilterEntity's toString covering every field.
        // Example: stored 0–0 was widened to 140–220, then reset to 0–0, so the strings match and
        // nothing is written. The screen closes either way.
        if (searchFilterEntity.toString() != oldSearchFilterEntity.toString()) {
            SearchFilterManager.getInstance().searchFilterEntity = searchFilterEntity
            EventBusHelper.post(UpdateSearchFilterEvent())
        }
        finish()
    }

    /**更新按钮是否可以点击*/
    private fun updateResetStatus() {
        // A disabled button is also greyed so its look matches its state.
        val anyChange = haveChange()
        rightText.isEnabled = anyChange
        if (anyChange) {
            rightText.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        } else {
            rightText.setTextColor(color(com.ralrofen.common.R.color.color_777777))
        }
    }

    /**是否已修改筛选条件*/
    private fun haveChange(): Boolean {
        // Both entities are first compared as maps, then the heights are compared with the
        // baseline saved after start-up normalisation.
        val oldEntity = oldSearchFilterEntity.getMap(true)
        val newEntity = searchFilterEntity.getMap(true)
        if (oldEntity != newEntity) {
            return true
        }
        if (oldMinHeight != searchFilterEntity.minHeight ||
            oldMaxHeight != searchFilterEntity.maxHeight
        ) {
            return true
        }
        return false
    }

    /**
     * Marks the profile status as changed for observers of the view model, then relabels the
     * advanced tab using the same gold check as initFragments.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        viewModel.profileStatusChange.value = true

        // 升级成功立即更新钻石字样
        fivTop.updateTextName(
            1, 0,
            if (UserManager.getInstance().user?.isGold == true) getString(R.string.label_advanced)
            else getString(R.string.label_advanced_premium)
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Events with expired false leave the status untouched.
        if (event.expired) {
            viewModel.profileStatusChange.value = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // For request 1001 the returned location string goes to the view model; a null Intent
            // and any other request code are ignored.
            1001 -> {
                data?.let {
                    viewModel.address.value = it.getStringExtra("RESULT_CURRENT_LOCATION_STR")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView so the destroyed activity no longer receives
        // events.
        EventBusHelper.unregister(this)
    }
}
