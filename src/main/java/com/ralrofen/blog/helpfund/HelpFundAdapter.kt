/*
 * Binds each BlogEntity into an item_help_fund row: the avatar, the name, an info line, a title
 * with a hashtag prefix, expandable content, the first photo, and the like and comment counts.
 * Taps go to the host's callbacks (block, report, detail, edit, delete), to a picture preview
 * dialog, or to a bottom menu picked by whether the post belongs to the signed-in user. A like
 * updates the item and the row at once, then sends the request. If the request fails, the vote
 * flag and count are reverted and the row is re-bound.
 */
package com.ralrofen.blog.helpfund

import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.blog.likeBlog
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible

/**
 * isPreviousRound is fixed for the whole adapter, so the round badge is either shown on every row
 * or on none.
 */
class HelpFundAdapter(
        private val isPreviousRound: Boolean,
        private val goBlock: (BlogEntity) -> Unit,
        private val goReport: (BlogEntity) -> Unit,
        private val goDetail: (BlogEntity) -> Unit,
        private val goEdit: (BlogEntity) -> Unit,
        private val goDelete: (BlogEntity) -> Unit
) : BaseQuickAdapter<BlogEntity, BaseViewHolder>(R.layout.item_help_fund) {
    /**
     * Runs on every bind of a recycled row, so each click listener is set again and captures the
     * item now bound to that row.
     */
    override fun convert(holder: BaseViewHolder, item: BlogEntity) {
        val icAvatar = holder.getView<ImageView>(R.id.ic_avatar)
        val tvUsername = holder.getView<TextView>(R.id.tv_username)
        val icMore = holder.getView<ImageView>(R.id.ic_more)
        val tvInfo = holder.getView<TextView>(R.id.tv_info)
        val clInfo = holder.getView<ConstraintLayout>(R.id.clInfo)
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)
        val ivLike = holder.getView<ImageView>(R.id.iv_like)
        val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)
        val ivImg = holder.getView<ImageView>(R.id.iv_photo)
        val tvPreviousRound = holder.getView<TextView>(R.id.tv_previous_round)

        tvPreviousRound.visible(isPreviousRound)
        tvPreviousRound.text = "ROUND ${item.contest.roundNum}"
        // The badge text size is fixed at 9 only when visible(isPreviousRound) left the badge
        // showing.
        if (tvPreviousRound.visibility == View.VISIBLE) {
            tvPreviousRound.keepOriginTextSize(9f)
        }

        // The preview opens at picture 0 with a snapshot of the vote state. Its like action calls
        // likeBlog with true only when isVoted is not 1 at tap time, so it toggles the current
        // state.
        ivImg.click {
            PicturePreviewDialog(context, PreviewTimeLineBlogEntity(item.blogId, item.picsInfo.map { it.url }, item.isVoted, item.userId, item.contest.voteUp, item.commentsCnt), 0,
                    report = {
                        goReport(item)
                    },
                    like = {
                        likeBlog(item, item.isVoted != 1)
                    },
                    comment = {
                        goDetail(item)
                    },
                    block = {
                        goBlock(item)
                    }
            ).show()
        }

        holder.itemView.click {
            goDetail(item)
        }
        // Only the first picture appears in the row; the preview dialog receives every URL.
        if (item.picsInfo.isNotEmpty()) {
            ivImg.visible()
            ivImg.load(item.picsInfo[0].url)
        } else {
            ivImg.gone()
        }

        // Hidden posts get a placeholder avatar, a grey name and no info line. Tapping the avatar
        // still opens the profile, with isHidden passed along.
        icAvatar.load(if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar, "option_circle")
        icAvatar.click {
            goProfile(userId = item.userId, pageFrom = "", isHidden = item.needHidden(), context = icAvatar.context)
        }
        tvUsername.text = item.username
        if (item.needHidden()) {
            tvUsername.setTextColor(tvUsername.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUsername.setTextColor(tvUsername.context.color(com.ralrofen.common.R.color.text_theme))
        }
        icMore.click {
            // Ownership is checked at tap time. With no signed-in user the right side is null, so
            // the non-owner menu opens.
            val isMe = item.userId == UserManager.getInstance().user?.userId
            if (isMe) {
                showEditBottomDialog(item)
            } else {
                showBottomDialog(item)
            }
        }
        val dot2AddressContainCountry = item.location.toDotAddressContainCountry()
        tvInfo.text = UserHelper.getAddress2Age2Gender(
            dot2AddressContainCountry,
            item.age,
            item.gender)
        if (item.needHidden()) {
            tvInfo.gone()
        } else {
            tvInfo.visible()
        }


        // Puts the first hashtag on its own line above the title, and falls back to the pending
        // title when the title is empty. For example, hashtag "#Fund" with title "" and
        // titlePending "Help" gives "#Fund\nHelp".
        val contentBldr = SpannableStringBuilder()
        if (item.hashtag.isNotEmpty()) {
            contentBldr.append(item.hashtag[0].descr)
            contentBldr.append("\n")
        }
        contentBldr.append(item.title.ifEmpty { item.titlePending })
        tvTitle.text = SpannedString(contentBldr)
        tvContent.setOriginalText(item.content.ifEmpty { item.contentPending })
        tvLikeCount.text = item.contest.voteUp.toString()
        if (item.contest.voteUp > 0) {
            tvLikeCount.visible()
        } else {
            tvLikeCount.invisible()
        }
        ivLike.isSelected = item.isVoted == 1
        // Updates optimistically before the server replies. For example, voteUp 3 and unselected:
        // a tap selects the icon, uses type 1 and shows "4". A second tap uses type 2 and brings
        // the count back to 3.
        ivLike.click {
            needVerify(ivLike.context) {
                ivLike.isSelected = !ivLike.isSelected
                val type: Int
                if (ivLike.isSelected) {
                    type = 1
                    item.isVoted = 1
                    item.contest.voteUp++
                } else {
                    type = 2
                    item.isVoted = 0
                    item.contest.voteUp--
                }
                // When the count reaches 0 the old text is left in place but hidden, which matches
                // the initial binding that hides zero counts.
                if (item.contest.voteUp > 0) {
                    tvLikeCount.text = item.contest.voteUp.toString()
                    tvLikeCount.visible()
                } else {
                    tvLikeCount.invisible()
                }
                requestLike(type, item)
            }
        }
        tvCommentCount.text = "${item.commentsCnt}"
        if (item.commentsCnt > 0) {
            tvCommentCount.visible()
        } else {
            tvCommentCount.invisible()
        }
    }

    /**
     * The owner menu offers only edit and delete, both handed to the host callbacks.
     */
    private fun showEditBottomDialog(item: BlogEntity) {
        MoreDialog.Builder(context)
                .addEditItem {
                    goEdit(item)
                }
                .addDeleteItem {
                    goDelete(item)
                }
                .cancelButton()
                .build()
                .show()
    }


    /**
     * The menu for other users opens the author's blog list, passing userId converted to Int, and
     * offers block and report.
     */
    private fun showBottomDialog(item: BlogEntity) {
        MoreDialog.Builder(context)
                .addAuthorBlogItem {
                    go("/moment/userMoment", context) {
                        withInt("key_profile_id", item.userId.toInt())
                        withString("key_title_name", item.username)
                        withBoolean("key_go_to_blog", true)
                    }
                }
                .addBlockItem {
                    goBlock(item)
                }
                .addReportItem {
                    goReport(item)
                }
                .cancelButton()
                .build()
                .show()
    }

    // type: 1 = like, 2 = cancel like
    private fun requestLike(type: Int, item: BlogEntity) {
        // Both like and unlike call the same likeBlog endpoint; type only decides what success and
        // failure do. On success, isVoted is set again to the chosen state. On failure, the
        // optimistic change is undone: a like that moved the count from 3 to 4 returns to isVoted
        // 0 and voteUp 3.
        ApiService.api
                .likeBlog(item.blogId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(null, {
                    when (type) {
                        1 -> item.isVoted = 1
                        2 -> item.isVoted = 0
                    }
                }, {
                    when (type) {
                        1 -> {
                            item.isVoted = 0
                            item.contest.voteUp--
                        }
                        2 -> {
                            item.isVoted = 1
                            item.contest.voteUp++
                        }
                    }
                    // The adapter position adds the header count to the item's index in data. With
                    // one header and the item at index 2, row 3 is re-bound through convert.
                    notifyItemChanged(headerLayoutCount + data.indexOf(item))
                }))
    }
}
