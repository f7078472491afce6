/*
 * Lets the user edit the certified-list filter: the sort order and, unless a boolean resource
 * hides it, the seeking gender. On creation it takes the manager's stored filter as a baseline and
 * edits a copy. Each change re-checks the copy against the baseline to enable or disable the
 * toolbar Update button. Update writes the copy back to the manager and posts an update event
 * before closing, or just closes when nothing differs. initView reads currentFilterEntity, which
 * is only assigned in initBeforeSetContent.
 */
package com.ralrofen.discover.activity

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.CertifiedFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CertifiedFilterEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.event.UpdateCertifiedFilterEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.extend.vertical
import com.ralrofen.discover.R
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper

class CertifiedFilterActivity : BaseActivity() {

    private val fsSeeking by bind<FilterSpinner>(R.id.fs_seeking)
    private val tvBasic by bind<TextView>(R.id.tvBasic)
    private val tvLookingFor by bind<TextView>(R.id.tvLookingFor)
    private val sortBy by bind<RecyclerView>(R.id.sortByRecycler)

    private lateinit var tvUpdate: TextView

    /**
     * Read once when the activity is constructed; sort clicks index into this list by adapter
     * position, so it must match the adapter data.
     */
    private var filterList = CertifiedFilterManager.getInstance().certifiedSortList

    lateinit var currentFilterEntity: CertifiedFilterEntity
    private lateinit var oldFilterEntity: CertifiedFilterEntity
    private var oldContent = ""
    /**
     * The default of false means a call with no argument disables the button and greys its text.
     */
    private fun checkUpdateBtn(hasChanged: Boolean = false) {
        tvUpdate.isEnabled = hasChanged
        tvUpdate.setTextColor(getColor(if (hasChanged) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.text_sub_theme))
    }

    override fun getLayoutId() = R.layout.activity_certified_filter
    override fun initBeforeSetContent() {
        oldFilterEntity = CertifiedFilterManager.getInstance().certifiedFilterEntity
        // Editing a copy keeps oldFilterEntity unchanged as the baseline for every change check
        // and for save.
        currentFilterEntity = oldFilterEntity.copy()
    }

    override fun initView() {
        initSortBy()
        toolbar.let {
            it.left(com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
            it.center(getString(com.ralrofen.common.R.string.label_search_filters))
            // Update starts disabled and grey; only checkUpdateBtn enables it after an edit.
            val tmp = it.right(
                getString(com.ralrofen.libs.R.string.label_update),
                font = com.ralrofen.libs.R.font.hind_medium
            ).apply {
                click { save() }
                setTextColor(color(com.ralrofen.common.R.color.color_888888))
                isEnabled = false
            }
            tvUpdate = tmp

        }
        // When this flag is true, initSeeking never runs and oldContent stays empty, so only a
        // sort change can enable Update.
        if (boolean_(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender)) {
            tvBasic.gone()
            tvLookingFor.gone()
            fsSeeking.gone()
        } else {
            initSeeking()
        }

    }

    // BRVAH only exposes the data setter internally
    @Suppress("INVISIBLE_SETTER")
    private fun initSortBy() {
        sortBy.let {
            it.layoutManager = LinearLayoutManager(this)
            it.vertical(1)
            val adapter =
                SortByAdapter(currentFilterEntity)
            // The adapter gets its own list built from filterList, so adapter position N is
            // filterList[N].
            adapter.data = filterList.toMutableList()
            adapter.setOnItemClickListenerEx { _, _, position ->
                currentFilterEntity = currentFilterEntity.apply {
                    sortTypeEntity = filterList[position]
                }
                checkUpdateBtn(currentFilterEntity != oldFilterEntity)
                // The adapter's own entity field is what convert checks, so it is refreshed and
                // every row redrawn to move the check mark.
                adapter.sortTypeEntity = currentFilterEntity
                adapter.notifyDataSetChanged()
            }
            it.adapter = adapter
        }
    }

    private fun save() {
        // Compares string forms rather than the entities themselves; choosing a new sort and then
        // switching back gives equal strings, so the screen closes without saving or posting.
        if (currentFilterEntity.toString() == oldFilterEntity.toString()) {
            finish()
        } else {
            CertifiedFilterManager.getInstance().certifiedFilterEntity = currentFilterEntity
            EventBusHelper.post(UpdateCertifiedFilterEvent())
            finish()
        }
    }

    private fun showSeeking() {
        val typeMatchGender = TypeConfig.getInstance().typeMatchGender
        val contentList = typeMatchGender.getValueListByKey(
            currentFilterEntity.gender
        )
        // joinToString with no arguments separates entries with ", " before the text is passed to
        // genderToPlural.
        val seeking = contentList.joinToString { it.toString() }
        fsSeeking.content = genderToPlural(seeking)

        // oldContent is still empty on the first call from initSeeking, so the initial render
        // leaves Update disabled; later calls enable it when the seeking text differs from
        // that first render or the edited filter differs from the one loaded on open.
        checkUpdateBtn((oldContent != fsSeeking.content && oldContent.isNotEmpty()) || currentFilterEntity != oldFilterEntity)
    }

    private fun initSeeking() {
        showSeeking()
        // Records the first render as the seeking baseline; it must come after showSeeking so that
        // first call still sees an empty oldContent.
        oldContent = fsSeeking.content
        fsSeeking.click {
            BottomSelectedDialog(
                context = this,
                valueList = TypeConfig.getInstance().typeMatchGender,
                defaultData = currentFilterEntity.gender,
                multiNum = TypeConfig.getInstance().typeMatchGender.data.size,
                subTitle = this.getString(com.ralrofen.common.R.string.bottom_selected_muti),
                title = this.getString(com.ralrofen.common.R.string.label_seeking),
                selectCallback = { gender: Long ->
                    currentFilterEntity.gender = gender
                    showSeeking()
                }
            ).show()
        }
    }

    private inner class SortByAdapter(
        var sortTypeEntity: CertifiedFilterEntity,
        var isNeedShowGold: Boolean = false
    ) : BaseQuickAdapter<FilterSortTypeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.layout_select_item) {
        override fun convert(holder: BaseViewHolder, item: FilterSortTypeEntity) {
            val title = holder.getView<TextView>(com.ralrofen.common.R.id.title)
            val tvGold = holder.getView<TextView>(com.ralrofen.common.R.id.tvGold)
            // The adapter is built without isNeedShowGold, so it stays false and the gold label is
            // hidden on every row.
            tvGold.visible(isNeedShowGold && item.needGold)
            title.text = item.key
            val checkBox = holder.getView<ImageView>(com.ralrofen.common.R.id.checkbox)
            checkBox.setImageResource(com.ralrofen.common.R.drawable.selector_auto_message_item)
            // A row is checked when either its key or its value matches, so two rows sharing a
            // value both show as checked.
            checkBox.isSelected = sortTypeEntity.sortTypeEntity.key == item.key ||
                    sortTypeEntity.sortTypeEntity.value == item.value
        }
    }
}
