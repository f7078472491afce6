/*
 * Renders one privacy settings row (view type 6): a check item whose state comes from the row
 * data, plus a section that is shown only when the row is checked. That section lists the current
 * user's selected disability preferences as one comma-separated string. Tapping the check item
 * forwards the user's current preference value to the registered listener. Tapping the section
 * opens a multi-select bottom dialog that writes the chosen value back onto the user and the
 * label. Every action reads the user from UserManager and does nothing when there is no user.
 */
package com.ralrofen.setting.adapter

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR

class PrivacySelectedStdProvider : BaseItemProvider<PrivacyItemAdapter.PrivacyItem>() {
    override val itemViewType: Int = 6
    override val layoutId: Int = R.layout.item_setting_privacy_selected_std

    private var isGold = false

    private var listener: ((view: View, position: Int, value: Long, data: PrivacyItemAdapter.PrivacyItem) -> Unit)? =
        null

    override fun convert(helper: BaseViewHolder, item: PrivacyItemAdapter.PrivacyItem) {
        val constraintStd = helper.getView<ConstraintLayout>(R.id.constraintStd)
        val checkItem = helper.getView<RightCheckItem>(R.id.check_item)
        checkItem.titleView.textSize = 16f
        checkItem.titleView.text = item.title
        checkItem.titleView.setTextColor(checkItem.color(CommonR.color.profile_text_color))
        // The check view cannot be enabled or clicked, so it never toggles by itself; the state
        // shown comes only from item.isChecked further down, and taps reach the item's click
        // handler.
        checkItem.checkView.isEnabled = false
        checkItem.checkView.isClickable = false
        checkItem.checkView.visible()
        checkItem.click { view ->
            val user = UserManager.getInstance().user
            user?.let {
                // The position is read when the click happens, not at bind time, so it follows
                // later moves; RecyclerView reports NO_POSITION (-1) when the holder is no longer
                // bound.
                listener?.invoke(view, helper.bindingAdapterPosition, it.disabilityPreferences, item)
            }
        }
        checkItem.isChecked = item.isChecked

        constraintStd.visible(item.isChecked)

        val tvSelectedStd = helper.getView<TextView>(R.id.tvSelectedStd)
        val user = UserManager.getInstance().user

        // The stored Long key is turned into a list of labels and joined, for example ["A", "B"]
        // becomes "A, B"; without a user the label is empty.
        val std = user?.let {
            TypeConfig.getInstance().typeDisability.getValueListByKey(
                it.disabilityPreferences
            ).getMultiData()
        } ?: ""
        tvSelectedStd.text = std

        constraintStd.click {
            UserManager.getInstance().user?.run {
                // multiNum is the full option count, so every option may be picked; blank is not
                // allowed and at least one choice is required.
                showDataChooseDialog(
                    disabilityPreferences,
                    "Show to members with",
                    TypeConfig.getInstance().typeDisability,
                    TypeConfig.getInstance().typeDisability.data.size,
                    false,
                    "(You can make multiple selections below)",
                    chooseAtLeastOne = true
                ) {
                    // Only the in-memory user and this label are updated here; the check listener
                    // is not called for this change.
                    disabilityPreferences = it
                    tvSelectedStd.text =
                        TypeConfig.getInstance().typeDisability.getValueListByKey(it)
                            .getMultiData()
                }
            }
        }
    }

    /**
     * Wraps BottomSelectedDialog and logs an analytics event: "skip" on dismiss, and "filled" on a
     * selection before the caller's callback runs.
     */
    private fun showDataChooseDialog(
        defaultData: Long,
        title: String,
        valueList: TypeEntityList,
        multiNum: Int = 1,
        supportBlank: Boolean = true,
        subTitle: String = "",
        chooseAtLeastOne: Boolean = false,
        genderToPlural: Boolean = false,
        onItemClick: (Long) -> Unit = {},
    ) {
        BottomSelectedDialog(
            context = context,
            data = valueList,
            defaultValue = defaultData,
            supportBlank = supportBlank,
            multiNum = multiNum,
            subTitle = subTitle,
            title = title,
            onDismiss = {
                AnalysisHelper.logEvent("Edit_Profile_Option_View", hashMapOf("Result" to "skip"))
            },
            onItemClick = {
                AnalysisHelper.logEvent("Edit_Profile_Option_View", hashMapOf("Result" to "filled"))
                onItemClick(it)
            },
            chooseAtLeastOne = chooseAtLeastOne,
            genderToPlural = genderToPlural
        ).show()
    }

    /**
     * joinToString with no arguments uses ", " as the separator and returns an empty string for an
     * empty list.
     */
    private fun List<String>.getMultiData(): String {
        return this.joinToString()
    }

    /**
     * Only one listener is held; each call replaces the previous one.
     */
    fun setCheckClickListener(listener: (view: View, position: Int, value: Long, data: PrivacyItemAdapter.PrivacyItem) -> Unit) {
        this.listener = listener
    }

    fun setIsGold(isGold: Boolean) {
        this.isGold = isGold
    }
}
