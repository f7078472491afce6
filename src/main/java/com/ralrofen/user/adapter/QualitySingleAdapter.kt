/*
 * Shows each part from its VerificationsEntity and maps its status to a state label through
 * VerifyQualitySingleActivity's constants. Every row gets a tap handler, but it passes the part's
 * type on only while the user may still send or resend.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.activity.VerifyQualitySingleActivity

/**
 * The parts of the quality-single verification: icon, title and state (nothing sent, pending,
 * verified, refused). A part not sent yet or refused opens its page through [onClick].
 */
class QualitySingleAdapter(private val onClick: (type: Int) -> Unit) :
    BaseQuickAdapter<VerificationsEntity, BaseViewHolder>(R.layout.item_quality_single) {

    override fun convert(holder: BaseViewHolder, item: VerificationsEntity) {
        holder.getView<ImageView>(R.id.iv_quality_single_icon).setImageDrawable(item.icon)
        holder.setText(R.id.tv_quality_single_title, item.title)
        // Nothing sent, or any status not listed, leaves the state text empty.
        holder.getView<TextView>(R.id.tv_quality_single_state).text = when (item.status) {
            VerifyQualitySingleActivity.VERIFY_STATUS_PENDING -> string(R.string.pending)
            VerifyQualitySingleActivity.VERIFY_STATUS_SUCCESS -> string(R.string.label_already_verified)
            VerifyQualitySingleActivity.VERIFY_STATUS_REFUSED -> string(R.string.verify_failed)
            else -> ""
        }
        holder.itemView.click {
            // Pending and verified rows ignore taps.
            if (item.status == VerifyQualitySingleActivity.VERIFY_STATUS_NOTHING || item.status == VerifyQualitySingleActivity.VERIFY_STATUS_REFUSED) {
                onClick(item.type)
            }
        }
    }
}
