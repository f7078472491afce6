/*
 * Binds each AppCenterEntity to one row of item_app_center_list, filling in its title,
 * description, icon, gold-upgrade marker, badge count and rating widgets. Taps go to four
 * constructor callbacks and to AppCenterManager's action map, looked up by the entity id. The row
 * reads shared state from UserManager, BadgeManager and AppCenterManager only when it is bound, so
 * a change to that state shows up only after the row is bound again.
 */
package com.ralrofen.module_center

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.LeadingMarginSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.VerticalCenterSpan
import com.ralrofen.common.view.BadgeView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.willy.ratingbar.ScaleRatingBar
import java.math.BigDecimal

/**
 * The add callback receives the whole entity, while the rate, review-list and tracking callbacks
 * receive only its id.
 */
class AppCenterAdapter constructor(private val add: (AppCenterEntity) -> Unit,
                                   private val goToRateAppCenterPage: (Int) -> Unit,
                                   private val goToReviewListPage: (Int) -> Unit,
                                   private val trackClickEvent: (Int) -> Unit
) :
    BaseQuickAdapter<AppCenterEntity, BaseViewHolder>(R.layout.item_app_center_list) {

    /**
     * Rows are recycled, so every visibility branch below sets both the shown and the hidden
     * state; otherwise a recycled row would keep the previous item's widgets.
     */
    override fun convert(holder: BaseViewHolder, item: AppCenterEntity) {
        holder.getView<TextView>(R.id.appTitle).apply {
            val view=this

            holder.getView<TextView>(R.id.appContent).text=item.content
            holder.getView<ImageView>(R.id.appIcon).setImageResource(item.icon)
            // Moment entries take their title from resources, depending on whether the video tab exists
            if (item.id==43||item.id==44){
                if (R.bool.moment_need_video_tab.boolean()) {
                    view.text = R.string.app_center_moment_videos_title.string()
                }else{
                    view.text = R.string.app_center_moment_title.string()
                }
            }else {
                this.text = item.title
            }
            // For new items the text is rebuilt from item.title plus the localized "new" label
            // with its first letter uppercased. The spans cover only that suffix: with title
            // "Games" (length 5) and label "New", start is 5 and end is 8.
            if (item.isNewTip) {
                val builder = SpannableStringBuilder();
                val redTextValue = item.title + R.string.label_new.string().firstLetterUppercase()

                val start = item.title.length
                builder.append(redTextValue)
                val end = builder.length
                // The suffix gets a 5dp leading margin, vertical centring via VerticalCenterSpan
                // (8dp, 0.5f) and the badge text style, so it looks like a small badge after the
                // title.
                builder.setSpan(LeadingMarginSpan.Standard(5.dp2Px()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(VerticalCenterSpan(8.dp2Px(), 0.5f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(TextAppearanceSpan(BaseApplication.gContext, R.style.badge_text_style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = builder
            } else {
                // A recycled view may still hold a SpannableString, so any DynamicDrawableSpan on
                // it is removed here.
                if (view.text is SpannableString) {
                    val spans =
                        (view.text as Spanned).getSpans(0, (view.text as Spanned).length, DynamicDrawableSpan::class.java)
                    for (span in spans) {
                        (view.text as SpannableString).removeSpan(span)
                    }
                }
            }

            holder.getView<TextView>(R.id.add).click {
                add(item)
            }

            // A missing user falls back to true through the elvis operator, which counts as gold,
            // so the upgrade marker stays hidden until a user is loaded.
            holder.getView<View>(R.id.tvUpgrade).visible(
                item.needGoldIcon && !(UserManager.getInstance().user?.isGold() ?: true)
            )

            // Item 32 shows the marker only when DateUtils.isTimestampWeekOld also holds for the
            // user's expiredDate; a missing user passes 0L. Every other item uses only the gold
            // check.
            if (item.id == 32) {
                holder.getView<View>(R.id.tvUpgrade).visible(
                    item.needGoldIcon && !(UserManager.getInstance().user?.isGold() ?: true) && DateUtils.isTimestampWeekOld(
                        UserManager.getInstance().user?.expiredDate ?: 0L
                    )
                )
            } else {
                holder.getView<View>(R.id.tvUpgrade).visible(
                    item.needGoldIcon && !(UserManager.getInstance().user?.isGold() ?: true)
                )
            }

            // A row tap always records the click first; the action registered for this id runs
            // only if the map has an entry, so an unregistered id only tracks.
            holder.itemView.click {
                trackClickEvent(item.id)
                AppCenterManager.appCenterActions[item.id]?.invoke()
            }


            // The badge appears only when the has_bottle_draft flag is on, the item is id 31,
            // newDriftCount is above 0 and the item is not in myAppList. Every other path hides
            // it.
            holder.getView<BadgeView>(R.id.newTips).apply {
                if (R.bool.has_bottle_draft.boolean()) {
                    if (item.id == 31) {
                        // The count is the LiveData's current value when the row is bound; a null
                        // value counts as 0 and hides the badge.
                        var badgeEntity = BadgeManager.getInstance().badgeLiveData.value

                        val newGiftsCnt = badgeEntity?.newDriftCount ?: 0
                        if (newGiftsCnt > 0 && !AppCenterManager.getInstance().myAppList.contains(item)) {
                            visible()
                            badgeNum = newGiftsCnt
                        } else {
                            gone()
                        }
                    } else {
                        gone()
                    }
                } else {
                    gone()
                }
            }

            holder.getView<TextView>(R.id.tvRate).apply {
                val thisView = this
                holder.getView<ScaleRatingBar>(R.id.simpleRatingBar).apply {
                    val rateBarView = this
                    holder.getView<TextView>(R.id.tvCommentCount).apply {
                        val commentCountView = this
                        holder.getView<TextView>(R.id.tvWriteComment).apply {
                            val writeCommentView = this
                            // With reviews turned off, all four widgets are hidden. With at least
                            // one review, the score, stars and count are shown. With none, only
                            // the write prompt is shown.
                            if (R.bool.app_center_has_review.boolean()) {
                                if (item.reviewCnt > 0) {
                                    val avgScore = item.avgScore
                                    // The displayed score is rounded half-up to one decimal place,
                                    // so 4.25 becomes "4.3". The star bar gets the unrounded
                                    // value.
                                    thisView.text = BigDecimal(avgScore).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()
                                    rateBarView.rating = avgScore.toFloat()
                                    // A count of 1 gives "1 comment", while 3 gives "3 comments".
                                    if (item.reviewCnt > 1) {
                                        commentCountView.text = item.reviewCnt.toString() + " comments"
                                    } else {
                                        commentCountView.text = item.reviewCnt.toString() + " comment"
                                    }
                                    thisView.visible()
                                    rateBarView.visible()
                                    commentCountView.visible()
                                    writeCommentView.gone()
                                } else {
                                    thisView.gone()
                                    rateBarView.gone()
                                    commentCountView.gone()
                                    writeCommentView.visible()
                                }
                            } else {
                                thisView.gone()
                                rateBarView.gone()
                                commentCountView.gone()
                                writeCommentView.gone()
                            }

                            // These listeners are set whether or not the views are visible.
                            // clickRateView opens the same review list as the comment count.
                            writeCommentView.click {
                                goToRateAppCenterPage(item.id)
                            }
                            commentCountView.click {
                                goToReviewListPage(item.id)
                            }
                            holder.getView<View>(R.id.clickRateView).click {
                                goToReviewListPage(item.id)
                            }
                        }
                    }
                }

            }

        }

    }

}
