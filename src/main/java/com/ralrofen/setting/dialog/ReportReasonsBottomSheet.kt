/*
 * Shows a bottom sheet that lists report reasons through a caller-supplied adapter, with a title,
 * an optional subtitle and back and done actions. Its height is set in init from the item count
 * before the views are configured. The back and done actions each run their callback first and
 * then dismiss the sheet.
 */
package com.ralrofen.setting.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ReportItemEntity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil

/**
 * lists is read only for its size. The rows shown come from reasonsAdapter.
 */
class ReportReasonsBottomSheet(
    context: Context,
    lists: MutableList<ReportItemEntity>,
    private var reasonsAdapter: BaseQuickAdapter<ReportItemEntity, BaseViewHolder>,
    private var titleStr: String = "",
    private var subtitleStr: String = "",
    private val onCancel: () -> Unit = {},
    private val onDone: () -> Unit = {},
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    private val rootLayout by bind<LinearLayout>(R.id.rlRoot)
    private val recycler by bind<RecyclerView>(R.id.recycler)
    private val back by bind<TextView>(R.id.tvBack)
    private val done by bind<TextView>(R.id.tvDone)
    private val title by bind<TextView>(R.id.tvTitle)
    private val subTitle by bind<TextView>(R.id.subTitle)

    init {
        setContentView(R.layout.dialog_bottom_select)
        val params: ViewGroup.LayoutParams? = rootLayout.layoutParams
        // More than five items get two thirds of the screen height and otherwise half. On a
        // 2400-pixel screen, six items give 1600 pixels and five give 1200.
        if (lists.size > 5) {
            params!!.height = 2 * ScreenUtil.getScreenHeight() / 3
        } else {
            params!!.height = ScreenUtil.getScreenHeight() / 2
        }
        // Reassigning the params applies the new height to the root layout.
        rootLayout.layoutParams = params
        initView()
    }

    private fun initView() {
        title.text = titleStr
        // An empty subtitle removes the view from layout instead of showing a blank line.
        if (subtitleStr.isEmpty()) {
            subTitle.gone()
        } else {
            subTitle.visible()
            subTitle.text = subtitleStr
        }
        back.click {
            onCancel()
            dismiss()
        }
        // The done action is shown for every sheet, whatever the arguments.
        done.visible()
        done.click {
            onDone()
            dismiss()
        }
        recycler.run {
            // A plain vertical list, one reason per row.
            layoutManager = LinearLayoutManager(recycler.context)
            adapter = reasonsAdapter
        }
    }
}
