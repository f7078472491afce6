package com.ralrofen.common.extend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.shizhefei.view.indicator.Indicator

/**
 * Shows [fragments] in this pager with [titles] as tabs in [indicator] (each tab inflated from
 * [tabLayoutId], its title in R.id.tvIndicator, its bar in R.id.indicatorScroller). The selected
 * tab gets [selectedColor], [selectedTextSize] and [selectedFont]; others the normal ones.
 * Tapping a tab opens its page; [onItemSelected] hears every change of page.
 */
/**
 * [bindTitle2Indicator] as some screens name it: tabs from [itemScrollBar] in [itemNormalTextColor]
 * (the selected one bold, [titleBoldFontResId]); the margins and width flag are the tab layout's own.
 */
fun ViewPager2.bindTitle2Indicator(
    indicator: Indicator, titles: List<String>, fragments: List<Fragment>, supportFragmentManager: FragmentManager,
    lifecycle: Lifecycle, itemNormalTextColor: Int, itemScrollBar: Int, itemHorizontalMarginDp: Int, itemVerticalMarginDp: Int,
    titleBoldFontResId: Int, titleNormalFontResId: Int, expandContentWidth: Boolean,
) = bindTitle2Indicator(indicator, titles, fragments, supportFragmentManager, lifecycle, normalColor = itemNormalTextColor,
    tabLayoutId = itemScrollBar, selectedFont = titleBoldFontResId, normalFont = titleNormalFontResId)

/** The same, under the names some screens give the arguments; tabs inflated from [layoutRes]. */
@JvmName("bindTitle2IndicatorLayout")
fun ViewPager2.bindTitle2Indicator(
    indicator: Indicator, indicatorStrings: List<String>, fragmentList: List<Fragment>, fragmentManager: FragmentManager,
    hostLifecycle: Lifecycle, layoutRes: Int,
) = bindTitle2Indicator(indicator, indicatorStrings, fragmentList, fragmentManager, hostLifecycle, tabLayoutId = layoutRes)

/** The names the privileges screen gives: tabs of [textSize] in [createTypeface]; the bar and divider colours are the tab layout's own. */
@JvmName("bindTitle2IndicatorTypeface")
fun ViewPager2.bindTitle2Indicator(
    indicator: Indicator, titles: List<String>, fragments: List<Fragment>, fragmentManager: FragmentManager, lifecycle: Lifecycle,
    selectedColor: Int, normalColor: Int, tabLayoutId: Int, textSize: Int, createTypeface: Int, textUnSelectIndicatorColor: Int, textDividerColor: Int,
) = bindTitle2Indicator(indicator, titles, fragments, fragmentManager, lifecycle, selectedColor, normalColor, tabLayoutId, textSize, textSize,
    selectedFont = createTypeface, normalFont = createTypeface)

/** [pager]'s [ViewPager2.bindTitle2Indicator], its tabs inflated from [layout]. */
fun bindTitle2Indicator(
    pager: ViewPager2, indicator: Indicator, titles: List<String>, fragments: List<Fragment>,
    fragmentManager: FragmentManager, lifecycle: Lifecycle, layout: Int,
) = pager.bindTitle2Indicator(indicator, titles, fragments, fragmentManager, lifecycle, tabLayoutId = layout)

fun ViewPager2.bindTitle2Indicator(
    indicator: Indicator,
    titles: List<String>,
    fragments: List<Fragment>,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    selectedColor: Int = R.color.text_theme,
    normalColor: Int = R.color.text_theme,
    tabLayoutId: Int = R.layout.item_tab_title_fisrt_level_with_scrollbar,
    selectedTextSize: Int = 16,
    normalTextSize: Int = 16,
    selectedFont: Int = 0,
    normalFont: Int = 0,
    scrollBarColor: Int = 0,
    scrollBarHeightDp: Int = 0,
    needTitleAllCaps: Boolean = false,
    onItemSelected: ((Int) -> Unit)? = null,
    isUserInputEnabled: Boolean = true,
    boldWhenSelect: Boolean = false,
) {
    val pager = this
    if (adapter == null) {
        adapter = object : FragmentStateAdapter(fragmentManager, lifecycle) {
            override fun getItemCount() = fragments.size
            override fun createFragment(position: Int) = fragments[position]
        }
    }
    pager.isUserInputEnabled = isUserInputEnabled
    indicator.setAdapter(object : Indicator.IndicatorAdapter() {
        override fun getCount() = titles.size
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(pager.context).inflate(tabLayoutId, parent, false)
            view.findViewById<TextView>(R.id.tvIndicator)?.apply {
                text = titles[position]
                isAllCaps = needTitleAllCaps
            }
            if (scrollBarHeightDp > 0) {
                view.findViewById<View>(R.id.indicatorScroller)?.layoutParams?.height =
                    (scrollBarHeightDp * pager.resources.displayMetrics.density).toInt()
            }
            return view
        }
    })
    indicator.setOnTransitionListener { view, _, percent ->
        val selected = percent >= 0.5f
        view?.findViewById<TextView>(R.id.tvIndicator)?.apply {
            setTextColor(ContextCompat.getColor(context, if (selected) selectedColor else normalColor))
            keepOriginTextSize((if (selected) selectedTextSize else normalTextSize).toFloat())
            val font = if (selected) selectedFont else normalFont
            if (font != 0) typeface = ResourcesCompat.getFont(context, font)
            if (boldWhenSelect) paint.isFakeBoldText = selected
        }
        view?.findViewById<View>(R.id.indicatorScroller)?.apply {
            visibility = if (selected) View.VISIBLE else View.INVISIBLE
            if (scrollBarColor != 0) setBackgroundColor(ContextCompat.getColor(context, scrollBarColor))
        }
    }
    indicator.setOnItemSelectListener { _, select, _ ->
        if (pager.currentItem != select) pager.setCurrentItem(select, true)
    }
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            indicator.setCurrentItem(position)
            onItemSelected?.invoke(position)
        }
    })
}
