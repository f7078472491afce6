/*
 * Shows the users who viewed the current user as a grid of round avatars, each with a visit count
 * capped at a shared maximum. Tapping any item or the buy button opens the upgrade page and
 * cancels the dialog. Showing the dialog logs a view event, and the buy button also logs a see-all
 * event. onCreate inflates the layout and sets it as content before it wires up the bound views.
 */
package com.ralrofen.discover.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.common.R as CommonR

class ViewedMeDialog(
    context: Context, private val dataList: List<ListUserEntity>
) : Dialog(context, CommonR.style.MoreDialog) {
    private val rvList by bind<RecyclerView>(R.id.rvList)
    private val btCancel by bind<TextView>(R.id.btCancel)
    private val btBuy by bind<Button>(R.id.btBuy)
    private val parentView by bind<ConstraintLayout>(R.id.parentView)

    companion object {
        // Computed on first use and then shared by every instance of this dialog.
        private val VIEW_SHOW_MAX_COUNT by lazy { viewShowMaxCount() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_browse_viewed_me, null, false)
        // The bound views such as rvList and btBuy come from this layout, so it has to be set
        // before onCreate touches them below.
        setContentView(view)

        setCanceledOnTouchOutside(true)
        setCancelable(true)
        window?.apply {
            // Filling the whole screen lets parentView cover everything, so a tap outside the list
            // reaches its cancel handler.
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // Padding goes on the dialog's content container, not on the inflated layout
        (view.parent as View).apply {
            setPadding(
                dimen(CommonR.dimen.page_inner_horizontal),
                dimen(CommonR.dimen.a8),
                dimen(CommonR.dimen.page_inner_horizontal),
                dimen(CommonR.dimen.a8)
            )
        }

        btCancel.click {
            cancel()
        }

        parentView.click {
            cancel()
        }

        // The cancel button keeps its click handler but is hidden, which leaves a tap on
        // parentView as the tap-away path.
        btCancel.gone()

        btBuy.click {
            goToUpgrade()
            AnalysisHelper.logEvent("Discover_Visited_me_See_all")
        }

        rvList.addGridItemDecoration(
            8.dp2Px(), 12.dp2Px(), true
        )

        val adapter = object : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(
            R.layout.item_viewed_me
        ) {
            override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
                val ivHeader = holder.getView<ImageView>(R.id.ivHeader)
                // If the hosting BaseActivity is finishing or destroyed, the dialog dismisses
                // itself and skips the image load for this row.
                if (ivHeader.context is BaseActivity && ((ivHeader.context as BaseActivity).isFinishing || (ivHeader.context as BaseActivity).isDestroyed)) {
                    dismiss()
                } else {
                    ivHeader.load(item.avatar, isCircle = true)
                }

                // The singular or plural format is chosen from the raw count, so a count of 1 uses
                // time and 2 uses times. A count above VIEW_SHOW_MAX_COUNT is displayed as the cap
                // itself.
                val tip = string(if (item.visitedMeCnt > 1) CommonR.string.times else CommonR.string.time)
                holder.setText(R.id.tvTimes, if (item.visitedMeCnt > VIEW_SHOW_MAX_COUNT) {
                    String.format(tip, VIEW_SHOW_MAX_COUNT)
                } else {
                    String.format(tip, item.visitedMeCnt)
                })
            }
        }
        adapter.setList(dataList)
        // Any row click leads to the same upgrade flow as the buy button.
        adapter.setOnItemClickListener { _, _, _ ->
            goToUpgrade()
        }
        rvList.adapter = adapter
        // A blank 70dp footer adds empty space after the last grid row.
        adapter.addFooterView(View(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70.dp2Px())
        })
    }

    /**
     * Opens the upgrade page with this dialog's source tags, then cancels so the dialog does not
     * stay on screen.
     */
    private fun goToUpgrade() {
        goUpgrade("PAYMENT_BANNER_INDEX_VISITOR_ALL", openFrom = "Discover_Admirer_Popup")
        cancel()
    }

    /**
     * The view event is logged only after super.show() has run.
     */
    override fun show() {
        super.show()
        AnalysisHelper.logEvent("Discover_Visited_me_View")
    }
}
