/*
 * Renders the restore-payment row of the search list for items typed TYPE_RESTORE_PAYMENT. On each
 * bind it reads the current user from UserManager. It builds the tip from a days-left sentence, a
 * highlighted renew-now label and a trailing exclamation mark. It also wires the row's click to
 * the optional restorePayment callback plus an analytics event. The bound item itself is never
 * read, so the content depends only on the current user.
 */
package com.ralrofen.discover.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

//付费恢复
class RestorePaymentProvider(private val restorePayment: (() -> Unit)? = null) :
    BaseItemProvider<ListUserEntity>() {

    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_RESTORE_PAYMENT
    override val layoutId: Int
        get() = R.layout.item_search_restore_payment

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        val mUserEntity = UserManager.getInstance().user
        //剩余时长
        val goldLeftDay = mUserEntity?.remainingDay ?: 1
        helper.getView<TextView>(R.id.restoreTips)
            .buildSpannableString {
                // A missing user or remainingDay falls back to 1, so it gets the "today" wording;
                // 0 or 1 also take this branch, while 5 shows the formatted string with 5.
                if (goldLeftDay <= 1) {
                    addText(
                        "${string(com.ralrofen.common.R.string.label_discover_restore_content_today)}"
                    )
                } else {
                    addText(
                        "${
                            string(
                                com.ralrofen.common.R.string.label_discover_restore_content,
                                goldLeftDay
                            )
                        }"
                    )

                }
                // Only this segment gets the theme text color and the medium font; the surrounding
                // text keeps the TextView's own style.
                addText("${string(com.ralrofen.common.R.string.label_renew_now_tip)}") {
                    config(
                        context.getColor(com.ralrofen.common.R.color.text_theme),
                        true,
                        false,
                        fontRes = com.ralrofen.libs.R.font.mm_hind_medium
                    )
                }

                addText("!")
            }
        helper.getView<View>(R.id.lnlRestore).click {
            // restorePayment defaults to null, in which case a click only logs the analytics
            // event.
            restorePayment?.invoke()
            AnalysisHelper.logEvent("Expiring_Browse_Banner_Click")
        }
    }
}
