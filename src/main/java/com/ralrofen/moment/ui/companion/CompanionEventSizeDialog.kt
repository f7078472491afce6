/*
 * Bottom sheet that lists companion invite-size types, reports the picked one through the selected
 * callback and then closes. The options come from the keys of the invite-type map. The adapter is
 * built lazily with the current size pre-selected. The shared selection layout is reused with back
 * and done hidden and a size title.
 */
package com.ralrofen.moment.ui.companion

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.moment.R
import com.ralrofen.common.R as CommonR

class CompanionEventSizeDialog(
    context: Context,
    inviteSizeType: Int = -1,
    selected: ((Int) -> Unit)
) :
    BottomSheetDialog(context, CommonR.style.MoreDialog_Sheet) {
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val back: TextView by bind(CommonR.id.tvBack)
    private val done: TextView by bind(CommonR.id.tvDone)
    private val title: TextView by bind(CommonR.id.tvTitle)
    /**
     * Key 0 is dropped from the options; the order follows the map's key order.
     */
    private val types =
        CompanionTypeManager.instance.getCompanionInviteType().keys.filterNot { it == 0 }
    private val selectAdapter by lazy {
        InviteSizeAdapter().also {
            it.setList(types)
            // The click position indexes into types, so the adapter's list and types must remain
            // the same list.
            it.setOnItemClickListener { _, _, position ->
                selected.invoke(types[position])
                dismiss()
            }
        }
    }

    init {
        setContentView(R.layout.dialog_companion_type_select)
        back.gone()
        title.text = string(CommonR.string.label_companion_size)
        done.gone()
        recycler.setPadding(0, 0, 0, 24.dp2Px())
        selectAdapter.setSelect(inviteSizeType)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = selectAdapter
    }
}
