/*
 * Renders the profile's comment-preview row from the first entry of an externally set comment
 * list, plus an underlined count label taken from a separately set number. With no entries it
 * shows a placeholder and returns early, hiding the whole row only in preview mode. Otherwise it
 * picks a blocked notice, a hidden notice or the cleaned comment text, and builds a clickable
 * name-colon-body span. The name and body switch to a subdued colour when the author is hidden
 * from the viewer. A tap on the body is forwarded to the row container.
 */
package com.ralrofen.profile.adapter

import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.CustomUnderLineSpan
import com.ralrofen.common.widget.ProfileCommentTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import java.util.Locale

class UserProfilePostCommentProvider(
    var isPreview: Boolean = false,
) : BaseItemProvider<Any>() {
    /**
     * The view type under which the multi-type adapter routes items to this provider; it must not
     * clash with any other provider in the same adapter.
     */
    override val itemViewType = "14".toInt()
    override val layoutId = R.layout.item_profile_post_comment
    /**
     * Only index 0 is rendered; null and empty both take the placeholder path.
     */
    var commentEntityList: List<ProfileCommentEntity>? = null
    var pageFrom: String? = null
    /**
     * Shown as given and not derived from the list size, so the label can differ from the number
     * of loaded entries.
     */
    var profileCommentNumber: Int = 0

    override fun convert(helper: BaseViewHolder, item: Any) {
        val tvComment = helper.getView<ProfileCommentTextView>(R.id.tv_comments)
        val tvCommentNumber = helper.getView<TextView>(R.id.tv_comments_number)
        val llViewCommentProfile =
            helper.getView<LinearLayout>(R.id.llViewCommentProfile)
        // The return below skips everything after it, so the count label stays hidden and the
        // row's visibility is changed only when isPreview is true.
        if (commentEntityList.isNullOrEmpty()) {
            val commentsText =
                string(com.ralrofen.common.R.string.comment).lowercase(Locale.ROOT)
            tvCommentNumber.text = commentsText
            tvCommentNumber.gone()
            tvComment.text = string(com.ralrofen.common.R.string.no_comments_my_profile)
            tvComment.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))
            tvComment.gravity = Gravity.START
            if (isPreview) {
                llViewCommentProfile.gone()
            }
            return
        }
        llViewCommentProfile.visible()

        // set number of comment count
        val commentText = if (profileCommentNumber > 1) {
            string(com.ralrofen.common.R.string._comments, profileCommentNumber)
        } else {
            string(com.ralrofen.common.R.string._comment, profileCommentNumber)
        }
        val spannableCount = SpannableStringBuilder()
        // Inclusive flags stretch the underline span over text inserted at either edge.
        spannableCount.append(
            commentText.lowercase(Locale.ROOT),
            CustomUnderLineSpan(),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        tvCommentNumber.text = SpannedString(spannableCount)

        // set comment
        tvComment.gravity = Gravity.START
        tvCommentNumber.visible()
        val postCommentEntity = commentEntityList!![0]
        val commentName = StringUtils.deleteSugar(postCommentEntity.username)
        // Order matters: a blocked author wins over a hidden comment. Neither notice applies when
        // the author is the signed-in user, who still sees their own text.
        val comment = when {
            commentEntityList!![0].blocked == 1 && (postCommentEntity.userId != UserManager.instance.user?.userId) -> string(
                com.ralrofen.common.R.string.you_blocked_this_user
            )
            commentEntityList!![0].commentStatus == 2 && (postCommentEntity.userId != UserManager.instance.user?.userId) -> string(
                com.ralrofen.common.R.string.this_comment_has_been_hidden
            )
            else -> StringUtils.deleteSugar(commentEntityList!![0].text)
        }
        // Any one of the four flags marks the author as hidden, but isSelf overrides them all.
        val isUserHide = UserHelper.userIsHideForMe(postCommentEntity)
                || postCommentEntity.isBlockedMe
                || postCommentEntity.isSupport
                || postCommentEntity.isBlocked
        val userHide = isUserHide && !postCommentEntity.isSelf
        tvComment.buildSpannableString {
            addText(
                commentName.uppercase(Locale.ROOT),
                false
            ) {
                config(
                    color(
                        this@UserProfilePostCommentProvider.context,
                        if (userHide) com.ralrofen.common.R.color.text_sub_theme else com.ralrofen.common.R.color.color_888888
                    ),
                    isBold = false,
                    fontRes = com.ralrofen.libs.R.font.mm_hind_medium,
                ) {
                    if (!userHide) {
                        // Profile navigation is offered only for visible authors; with userHide
                        // the name still takes the click but does nothing.
                        goProfile(
                            userId = postCommentEntity.userId,
                            pageFrom = pageFrom.orEmpty()
                        )
                    }
                }
            }
            addText(
                ":",
                false,
            )
            addText(
                Html.fromHtml(comment, Html.FROM_HTML_MODE_LEGACY).toString(),
                true
            ) {
                config(
                    color(
                        this@UserProfilePostCommentProvider.context,
                        if (userHide) com.ralrofen.common.R.color.text_sub_theme else com.ralrofen.common.R.color.color_888888
                    ),
                    isBold = false,
                    fontRes = com.ralrofen.libs.R.font.mm_hind_medium,
                ) {
                    // Reuses whatever click handler the row container has, so tapping the comment
                    // body acts like tapping the row.
                    llViewCommentProfile.performClick()
                }
            }
        }
    }

}
