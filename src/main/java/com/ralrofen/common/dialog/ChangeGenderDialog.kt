/*
 * Modal dialog that asks the user to re-pick their gender, the genders they want to match, and
 * their sexuality, then writes all three onto the stored user and passes them to the save
 * callback. Gender and sexuality each start from the user's current value and change through a
 * bottom picker. Match gender starts empty and is toggled in a two-column grid. Every change calls
 * setSaveState, which keeps Save disabled until all three values are non-zero.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.includeValue
import com.ralrofen.common.data.config.valueBinaryLength
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

class ChangeGenderDialog(context: Context, private val save: (gender: Long, matchGender: Long, sexuality: Long) -> kotlin.Unit) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    companion object {
        const val CHOOSE_GENDER = 0
        const val CHOOSE_SEXUALITY = 1
    }

    private val genderMatchesRecyclerView by bind<RecyclerView>(R.id.genderRecycler)
    /**
     * Number of match-gender options, read once at construction; above 1 the grid works as a
     * multi-select, otherwise as a single choice.
     */
    private val multiNum = TypeConfig.instance.typeMatchGender.data.size
    private val epGender by bind<DownArrowItem>(R.id.ep_gender)
    private val btSave by bind<Button>(R.id.bt_save)
    private val epSexuality by bind<DownArrowItem>(R.id.ep_sexuality)
    private var userInfo: UserEntity? = null
    private var genderResult: Long = 0
    private var lookingResult: Long = 0
    private var sexualityResult: Long = 0

    init {
        setContentView(R.layout.dialog_change_gender)
        initView()
        // With cancel turned off, the back key and outside taps don't close it; in this class only
        // Save calls dismiss.
        setCancelable(false)
    }

    /**
     * Sizes the window to 90% of the screen in both directions, loads each field, then sets Save's
     * initial enabled state.
     */
    private fun initView() {
        AnalysisHelper.logEvent("Reselect_Window_View")
        window?.let {
            val dm = it.context.resources.displayMetrics
            val params = it.attributes
            params.width = (dm.widthPixels * 0.9).toInt()
            params.height = (dm.heightPixels * 0.9).toInt()
            it.attributes = params
        }
        userInfo = UserManager.instance.user
        initGenderMatches()
        initGender()
        initSexuality()
        setSaveState()

        // Gender is kept as Long here and narrowed with toInt only when written to the user; with
        // no user, only the callback gets the values.
        btSave.click {
            userInfo?.gender = genderResult.toInt()
            userInfo?.matchGender = lookingResult
            userInfo?.sexuality = sexualityResult
            UserManager.instance.user = userInfo
            save(genderResult, lookingResult, sexualityResult)
            AnalysisHelper.logEvent("Reselect_Window_Save_View")
            dismiss()
        }
    }

    /**
     * 性取向
     */
    private fun initSexuality() {
        // A missing user or sexuality becomes 0, which keeps Save disabled until a value is
        // picked.
        sexualityResult = userInfo?.sexuality ?: 0
        epSexuality.setArrowTitle(TypeConfig.instance.typeSexuality.getValueByKey(sexualityResult))
        epSexuality.click {
            showBottomSelectDialog(sexualityResult, string(R.string.label_sexuality), TypeConfig.instance.typeSexuality, CHOOSE_SEXUALITY)
        }
    }

    /**
     * 性别
     */
    private fun initGender() {
        genderResult = userInfo?.gender?.toLong() ?: 0
        epGender.setArrowTitle(TypeConfig.instance.typeGender.getValueByKey(genderResult))
        epGender.click {
            showBottomSelectDialog(genderResult, string(R.string.label_gender), TypeConfig.instance.typeGender, CHOOSE_GENDER)
        }
    }

    /**
     * Shared by gender and sexuality; type chooses which result and row the picker's callback
     * updates, and the preselected value passed in is the current result.
     */
    private fun showBottomSelectDialog(data: Long, title: String, list: TypeEntityList, type: Int) {

        BottomSelectedDialog(this.context,
                list, data, false, 1, "", title, {

        }, { value ->
            when (type) {
                CHOOSE_GENDER -> {
                    genderResult = value
                    epGender.setArrowTitle(TypeConfig.instance.typeGender.getValueByKey(genderResult))
                }
                CHOOSE_SEXUALITY -> {
                    sexualityResult = value
                    epSexuality.setArrowTitle(TypeConfig.instance.typeSexuality.getValueByKey(sexualityResult))
                }
            }
            // Recomputed after each pick, since a non-zero value may be the last one Save was
            // waiting for.
            setSaveState()
        }, isArray = false).show()
    }

    /**
     * 初始化匹配性别(多选)
     */
    private fun initGenderMatches() {
        // Always starts at 0, not at the user's stored matchGender, so a match gender has to be
        // chosen again.
        lookingResult = 0L
        genderMatchesRecyclerView.vertical(2)
        val adapter = GenderAdapter()
        genderMatchesRecyclerView.adapter = adapter
        genderMatchesRecyclerView.isNestedScrollingEnabled = false
        val list = TypeConfig.instance.typeMatchGender.data
        adapter.setList(list)

        adapter.setOnItemClickListenerEx { _: BaseQuickAdapter<*, *>, _, position ->
            if (UserManager.instance.user?.isGold == false && list[position].needGold) {
                goUpgrade("PAYMENT_BANNER_INDEX_FILTER")
            } else {
                var item = list[position].key
                // In multi-select a non-zero key toggles: if already included it is subtracted (3
                // with key 1 tapped gives 2), else added while valueBinaryLength is below
                // multiNum, else the value stays unchanged.
                if (multiNum > 1 && item != 0L) {
                    if (lookingResult.includeValue(item)) item = lookingResult - item
                    else if (lookingResult.valueBinaryLength() < multiNum) item += lookingResult
                    else item = lookingResult
                }
                // A result for which valueBinaryLength isn't above 0 is dropped, so lookingResult
                // and the grid stay as they were.
                if (item.valueBinaryLength() > 0) {
                    lookingResult = item
                    setSaveState()
                    // The whole list is redrawn because one tap can change the checked state of
                    // several rows.
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun setSaveState() {
        val isEnabled = lookingResult != 0L && genderResult != 0L && sexualityResult != 0L
        btSave.isEnabled = isEnabled
    }

    private inner class GenderAdapter : BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.layout_select_item) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            val title = holder.getView<TextView>(R.id.title)
            val tvGold = holder.getView<TextView>(R.id.tvGold)
            tvGold.visible(item.needGold && userInfo?.isGold != true)
            val checkBox = holder.getView<ImageView>(R.id.checkbox)
            if (multiNum > 1) {
                checkBox.setImageResource(R.drawable.selector_check_box)
                // With nothing chosen yet, only an option whose key is 0 shows as checked.
                if (lookingResult == 0L && lookingResult == item.key) {
                    checkBox.isSelected = true
                } else {
                    checkBox.isSelected = lookingResult.includeValue(item.key)
                }
            } else {
                checkBox.setImageResource(R.drawable.choice_single_selector)
                checkBox.isSelected = lookingResult == item.key
            }
            title.text = item.value
            // Disabled options are dimmed to 20% opacity and made unclickable through their root
            // view.
            if (item.enableItem) {
                holder.itemView.alpha = 1.0f
            } else {
                holder.itemView.alpha = 0.2f
            }
            holder.setEnabled(R.id.rlRoot, item.enableItem)
        }

    }

}
