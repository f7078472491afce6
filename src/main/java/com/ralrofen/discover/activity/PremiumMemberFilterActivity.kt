/*
 * Shows a filter screen where the user picks one sort order and the genders they are seeking, then
 * saves the choice. The stored filter is loaded once and a copy is edited, so every change can be
 * compared against the stored filter. Each change, whether from a sort-row tap or the gender
 * dialog, writes to currentFilterEntity and re-runs checkUpdateBtn with an equality check against
 * oldFilterEntity. Update stays disabled until the two differ. Saving stores the copy in
 * PremiumMemberFilterManager and posts UpdatePremiumMemberFilterEvent.
 */
package com.ralrofen.discover.activity

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.PremiumMemberFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.PremiumMemberFilterEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.event.UpdatePremiumMemberFilterEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.extend.vertical
import com.ralrofen.discover.R
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper

class PremiumMemberFilterActivity : BaseActivity() {
    private val filterList = PremiumMemberFilterManager.getInstance().getPremiumSortList()
    lateinit var currentFilterEntity: PremiumMemberFilterEntity
    private lateinit var oldFilterEntity: PremiumMemberFilterEntity
    private val fsSeeking by bind<FilterSpinner>(R.id.fs_seeking)
    private val sortBy by bind<RecyclerView>(R.id.sortByRecycler)
    private lateinit var sortList: List<FilterSortTypeEntity>
    private lateinit var tvUpdate: TextView
    private var oldContent: String = ""

    /**
     * Enables the toolbar Update text and switches its colour between the theme colour (enabled)
     * and the sub-theme colour (disabled).
     */
    private fun checkUpdateBtn(hasChanged: Boolean = false) {
        tvUpdate.isEnabled = hasChanged
        tvUpdate.setTextColor(
            getColor(
                if (hasChanged) com.ralrofen.common.R.color.text_theme
                else com.ralrofen.common.R.color.text_sub_theme
            )
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_premium_member_filter
    }

    override fun initBeforeSetContent() {
        // initSortBy and showSeeking read these lateinit fields, so they have to be set before
        // initView; the copy keeps later edits from touching the loaded entity.
        oldFilterEntity = PremiumMemberFilterManager.getInstance().getPremiumMemberFilterEntity()
        currentFilterEntity = oldFilterEntity.copy()
    }

    override fun initView() {
        initSortBy()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center(getString(com.ralrofen.common.R.string.label_search_filters))
        tvUpdate = toolbar.right(
            getString(com.ralrofen.libs.R.string.label_update),
            font = com.ralrofen.libs.R.font.hind_medium
        ).apply {
            click { save() }
            // This grey is only the starting colour: initSeeking runs checkUpdateBtn right after,
            // which replaces it.
            setTextColor(color(com.ralrofen.common.R.color.color_888888))
            isEnabled = false
        }
        // Must come after tvUpdate is assigned, because showSeeking calls checkUpdateBtn, which
        // reads the lateinit tvUpdate.
        initSeeking()
    }

    private fun initSortBy() {
        sortBy.layoutManager = LinearLayoutManager(this)
        sortBy.vertical(1)
        val sortByAdapter = SortByAdapter(currentFilterEntity)
        sortByAdapter.setList(filterList.toMutableList())
        sortByAdapter.setOnItemClickListenerEx { _, _, position ->
            currentFilterEntity.sortTypeEntity = filterList[position]
            checkUpdateBtn(currentFilterEntity != oldFilterEntity)
            // The gender dialog swaps currentFilterEntity for a new copy, so the adapter's
            // reference is refreshed here before redrawing to mark the tapped row.
            sortByAdapter.sortTypeEntity = currentFilterEntity
            sortByAdapter.notifyDataSetChanged()
        }
        sortBy.adapter = sortByAdapter
    }

    private fun save() {
        // Compares the string forms of the two entities; if they match, the screen simply closes
        // without saving or posting an event.
        val oldFilterEntityStr = currentFilterEntity.toString()
        val currentEntityStr = oldFilterEntity.toString()
        if (oldFilterEntityStr == currentEntityStr) {
            finish()
        } else {
            PremiumMemberFilterManager.getInstance()
                .setPremiumMemberFilterEntity(currentFilterEntity)
            EventBusHelper.post(UpdatePremiumMemberFilterEvent())
            finish()
        }
    }

    private fun showSeeking() {
        // Turns the selected gender key into its list of labels, joins them with ", " and
        // pluralises the result for the spinner text.
        val matchGender =
            TypeConfig.getInstance().typeMatchGender.getValueListByKey(
                currentFilterEntity.gender
            ).joinToString(transform = { it })
        fsSeeking.setContent(matchGender.genderToPlural())
        // Enable update only when the filter differs from the stored one
        checkUpdateBtn(currentFilterEntity != oldFilterEntity)
    }

    private fun initSeeking() {
        showSeeking()
        oldContent = fsSeeking.getContent()
        fsSeeking.click {
            BottomSelectedDialog(
                this,
                TypeConfig.getInstance().typeMatchGender,
                currentFilterEntity.gender,
                false,
                TypeConfig.getInstance().typeMatchGender.data.size,
                this.getString(com.ralrofen.common.R.string.bottom_selected_muti),
                this.getString(com.ralrofen.common.R.string.label_seeking),
                {},
                { gender: Long ->
                    currentFilterEntity = currentFilterEntity.copy(gender = gender)
                    // Refreshes the spinner text and re-evaluates the Update button against the
                    // stored filter.
                    showSeeking()
                },
                true,
                true
            ).show()
        }
    }

    /**
     * Draws one row per sort type and ticks the row that matches the entity it holds.
     */
    private inner class SortByAdapter(
        var sortTypeEntity: PremiumMemberFilterEntity,
        var isNeedShowGold: Boolean = false
    ) :
        BaseQuickAdapter<FilterSortTypeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.layout_select_item) {

        override fun convert(holder: BaseViewHolder, item: FilterSortTypeEntity) {
            val title = holder.getView<TextView>(com.ralrofen.common.R.id.title)
            val tvGold = holder.getView<TextView>(com.ralrofen.common.R.id.tvGold)
            // With isNeedShowGold left at its default false, the gold label stays hidden for every
            // item.
            tvGold.visible(isNeedShowGold && item.needGold)
            title.text = item.key
            val checkbox = holder.getView<ImageView>(com.ralrofen.common.R.id.checkbox)
            checkbox.setImageResource(com.ralrofen.common.R.drawable.selector_auto_message_item)
            // A row counts as selected if either its key or its value matches the chosen sort
            // type, so a match on one field alone is enough.
            checkbox.isSelected = sortTypeEntity.sortTypeEntity.key == item.key ||
                    sortTypeEntity.sortTypeEntity.value == item.value
        }
    }
}
