/*
 * Shows the apps held in AppCenterManager.instance.myAppList as cards, reading that shared list on
 * every count and bind rather than keeping a copy. With two or more apps the adapter reports a
 * fixed 1000 items and maps each position back into the list with a modulo, so the cards repeat.
 * Each bind sets the card width, title, description, icon, premium tag, drift badge and review
 * section, several of them gated by boolean resources. Card clicks run the action registered for
 * the app's id, and the review views call the two constructor callbacks with that id.
 */
package com.ralrofen.module_center

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.view.BadgeView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.willy.ratingbar.ScaleRatingBar

import java.math.BigDecimal

class MyAppCenterAdapter(
    private val context: Context,
    private val goToRateAppCenterPage: (appCenterId: Int) -> Unit,
    private val goToReviewListPage: (appCenterId: Int) -> Unit
) : RecyclerView.Adapter<MyAppCenterAdapter.MyAppViewHolder>() {

    private var isShowAll: Boolean = false
    fun setIsShowAll(isShowAll: Boolean) {
        this.isShowAll = isShowAll
    }

    /**
     * Returns 0 for an empty list and 1 for a single app, and otherwise a fixed 1000 virtual
     * positions that onBindViewHolder wraps into the real list.
     */
    override fun getItemCount(): Int {
        return if (AppCenterManager.instance.myAppList.isEmpty()) {
            0
        } else if (AppCenterManager.instance.myAppList.size == 1) {
            1
        } else {
            1000
        }
    }

    override fun onBindViewHolder(holder: MyAppViewHolder, position: Int) {
        // A lone card spans the screen width minus 16dp, while cards in a longer list are narrower
        // at screen width minus 64dp. The width is only written when it differs from the current
        // value.
        if (AppCenterManager.instance.myAppList.size == 1) {
            if (holder.itemView.layoutParams.width != ScreenUtil.getScreenWidth() - 16.dp2Px()) {
                holder.itemView.layoutParams.width = ScreenUtil.getScreenWidth() - 16.dp2Px()
            }
        } else {
            if (holder.itemView.layoutParams.width != ScreenUtil.getScreenWidth() - 64.dp2Px()) {
                holder.itemView.layoutParams.width = ScreenUtil.getScreenWidth() - 64.dp2Px()
            }
        }
        // Wraps the virtual position into the list, so with 3 apps position 7 binds index 1 and
        // position 999 binds index 0.
        val entity =
            AppCenterManager.instance.myAppList[position % AppCenterManager.instance.myAppList.size]
        // For ids 43 and 44 the title comes from a string resource picked by the
        // moment_need_video_tab flag, and entity.title is ignored.
        if (entity.id == 43 || entity.id == 44) {
            if (boolean__4(com.ralrofen.common.R.bool.moment_need_video_tab)) {
                holder.title.text = string(com.ralrofen.common.R.string.app_center_moment_videos_title)
            } else {
                holder.title.text = string(com.ralrofen.common.R.string.app_center_moment_title)
            }
        } else {
            holder.title.text = entity.title
        }

        holder.appDesc.visible(entity.content.isNotEmpty())
        holder.appDesc.text = entity.content
        holder.ivIcon.setImageResource(entity.icon)
        // If no action is registered for this id, the safe call makes the click do nothing.
        holder.itemView.click {
            AppCenterManager.appCenterActions[entity.id]?.invoke()
        }
        // A null user gives null == false, which is false, so the tag shows only for a known user
        // whose isGold is false.
        val tvPremium = entity.needGoldIcon && UserManager.instance.getUser()?.isGold == false
        holder.tvPremium.visible(tvPremium)
        // The badge shows only when the has_bottle_draft flag is on, the id is 31 and the drift
        // count is positive, with a missing badge value counted as 0. Every other branch hides it,
        // so a recycled card never keeps an old badge.
        if (boolean__4(com.ralrofen.common.R.bool.has_bottle_draft)) {
            if (entity.id == 31) {
                val numNewTips = holder.numNewTips
                val newDriftCount = BadgeManager.instance.badgeLiveData.value?.newDriftCount ?: 0
                if (newDriftCount > 0) {
                    numNewTips.visible()
                    numNewTips.badgeNum = newDriftCount
                } else {
                    numNewTips.gone()
                }
            } else {
                holder.numNewTips.gone()
            }
        } else {
            holder.numNewTips.gone()
        }

        // With reviews the rating, score and count show and the write prompt hides. With no
        // reviews only the prompt shows, and with the flag off all four views hide.
        if (boolean__4(com.ralrofen.common.R.bool.app_center_has_review)) {
            if (entity.reviewCnt > 0) {
                // Rounds to one decimal half-up, so 4.25 shows as 4.3 and 4.24 as 4.2.
                val avgScore = BigDecimal(entity.avgScore).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
                holder.simpleRatingBar.rating = avgScore.toFloat()
                holder.tvRate.text = avgScore.toString()
                // Chooses the plural form, so a count of 1 gives "1 comment" and 2 gives "2
                // comments".
                if (entity.reviewCnt > 1) {
                    holder.tvCommentCount.text = "${entity.reviewCnt} comments"
                } else {
                    holder.tvCommentCount.text = "${entity.reviewCnt} comment"
                }
                holder.tvRate.visible()
                holder.simpleRatingBar.visible()
                holder.tvCommentCount.visible()
                holder.tvWriteComment.gone()
            } else {
                holder.tvRate.gone()
                holder.simpleRatingBar.gone()
                holder.tvCommentCount.gone()
                holder.tvWriteComment.visible()
            }
        } else {
            holder.tvRate.gone()
            holder.simpleRatingBar.gone()
            holder.tvCommentCount.gone()
            holder.tvWriteComment.gone()
        }

        // Listeners are set again on every bind so each one captures the id of the entity now
        // bound, not one from an earlier bind of the same holder.
        holder.clickRateView.click {
            goToReviewListPage.invoke(entity.id)
        }

        holder.tvCommentCount.click {
            goToReviewListPage.invoke(entity.id)
        }

        holder.tvWriteComment.click {
            goToRateAppCenterPage.invoke(entity.id)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAppViewHolder {
        val view =
            UIHelper.inflate(context, R.layout.item_my_app_center_list, parent, false)
        return MyAppViewHolder(view)
    }

    /**
     * Looks up every child view once when the holder is created, so binding only reads these
     * fields.
     */
    inner class MyAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.appTitle)
        var appDesc: TextView = itemView.findViewById(R.id.appDesc)
        var ivIcon: ImageView = itemView.findViewById(R.id.appIcon)
        var tvPlay: TextView = itemView.findViewById(R.id.tv_play)
        var numNewTips: BadgeView = itemView.findViewById(R.id.newTips)
        var tvPremium: TextView = itemView.findViewById(R.id.tvUpgrade)

        val tvRate: TextView = itemView.findViewById(R.id.tvRate)
        val simpleRatingBar: ScaleRatingBar = itemView.findViewById(R.id.simpleRatingBar)
        val tvCommentCount: TextView = itemView.findViewById(R.id.tvCommentCount)
        val tvWriteComment: TextView = itemView.findViewById(R.id.tvWriteComment)
        val clickRateView: View = itemView.findViewById(R.id.clickRateView)
    }
}
