package com.ralrofen.user.dialog

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.data.config.PerfectDataCategoryChildEntity
import com.ralrofen.common.data.config.PerfectDataCategoryEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.user.R

/**
 * A bottom sheet listing the first-date idea categories under their group names; a tap on one
 * hands it to [onChoose] and closes the sheet. The current one ([setCurrentSelectItem]) is bold.
 */
class ChooseFirstIdeaCategoryDialog(
    context: Context,
    private val groups: List<PerfectDataCategoryEntity>,
    private val onChoose: (PerfectDataCategoryChildEntity) -> Unit,
) : BottomSheetDialog(context, com.ralrofen.common.R.style.MoreDialog_Sheet) {

    private val list = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(com.ralrofen.common.R.drawable.bg_more_dialog)
        setPadding(20.dp2Px(), 20.dp2Px(), 20.dp2Px(), 20.dp2Px())
    }
    private var current: PerfectDataCategoryChildEntity? = null

    init {
        setContentView(ScrollView(context).apply { addView(list) })
        showList()
    }

    fun setCurrentSelectItem(item: PerfectDataCategoryChildEntity) {
        current = item
        showList()
    }

    private fun showList() {
        list.removeAllViews()
        list.addView(TextView(context).apply {
            text = context.getString(R.string.title_choose_first_idea_category)
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
        })
        groups.forEach { group ->
            list.addView(TextView(context).apply {
                text = group.category
                textSize = 13f
                setPadding(0, 16.dp2Px(), 0, 4.dp2Px())
            })
            group.children.forEach { child ->
                list.addView(TextView(context).apply {
                    text = child.category
                    textSize = 15f
                    setPadding(0, 10.dp2Px(), 0, 10.dp2Px())
                    if (child.id == current?.id) setTypeface(typeface, Typeface.BOLD)
                    click {
                        dismiss()
                        onChoose(child)
                    }
                })
            }
        }
    }
}
