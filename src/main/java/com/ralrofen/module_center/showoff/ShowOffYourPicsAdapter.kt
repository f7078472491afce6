/*
 * Binds each post in a picture-sharing feed to one list row: author name and avatar, an age,
 * gender and location line, caption and brand text, the picture, up to two comment previews and
 * vote counts. `convert` fills the views for one item and wires its clicks, with `buildInfo`,
 * `initMomentsComment` and `getSpan` building text pieces and `showBottomDialog` offering block
 * and report. The adapter never changes its own data: like, dislike, block and report taps are
 * passed back to the caller through constructor callbacks. Because rows are recycled, each bind
 * resets visibility and text for the views it shows or hides.
 */
package com.ralrofen.module_center.showoff

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ShowOffPicsEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

/**
 * Like and dislike callbacks receive the item's adapter position, while block and report receive
 * the item itself.
 */
class ShowOffYourPicsAdapter(
    private val onPostBtnClick: (ShowOffPicsEntity, String) -> Unit,
    private val onLikeBtnClick: (Int) -> Unit,
    private val onDisLikeBtnClick: (Int) -> Unit,
    private val goBlock: (ShowOffPicsEntity) -> Unit,
    private val goReport: (ShowOffPicsEntity) -> Unit,
    ) : BaseQuickAdapter<ShowOffPicsEntity, BaseViewHolder>(R.layout.item_show_off_your_pics) {

    override fun convert(holder: BaseViewHolder, item: ShowOffPicsEntity) {
        val tvUsername = holder.getView<TextView>(R.id.tvUsername)
        tvUsername.text = StringUtils.deleteSugar(item.userData.username).support2AppName()
        // Authors with a hidden profile get a grey name instead of the theme colour.
        if (item.userData.isHideProfile) {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.text_theme))
        }
        holder.getView<ImageView>(R.id.avatar).apply {
            // A hidden profile shows a fixed hidden drawable rather than the avatar URL, and the
            // default avatar covers loading and failure.
            val resPic: Any? = if (item.userData.isHideProfile){
                com.ralrofen.common.R.drawable.hidden_circle
            } else {
                item.userData.avatar
            }
            load(resPic, "option_circle", isBlur = false, placeholder = com.ralrofen.common.R.drawable.default_avatar, error = com.ralrofen.common.R.drawable.default_avatar, isCircle = true)
            click {
                // The hidden flag goes along with the profile request, so the profile page is told
                // when it opens a hidden author.
                goProfile(
                    userId = item.userData.userId,
                    pageFrom = "PAGE_FROM_SHOW_OFF_YOUR_PICS",
                    isHidden = item.userData.isHideProfile,
                    context = this@ShowOffYourPicsAdapter.context
                )
            }
        }
        val ivPremium = holder.getView<TextView>(R.id.ivPremium)
        val tvVerifyMultimillionaire = holder.getView<TextView>(R.id.tvVerifyMultimillionaire)
        val ivVerify = holder.getView<ImageView>(R.id.ivVerify)
        // All three badge views are hidden on every bind, whatever the author's status.
        ivPremium.visible(false)
        tvVerifyMultimillionaire.visible(false)
        ivVerify.visible(false)
        holder.getView<TextView>(R.id.tvLocation).apply {
            visible(!item.userData.isHideProfile)
            // Gives, for example, "30, Female, " followed by the dotted address; the whole line is
            // hidden for hidden profiles.
            text = buildInfo(item) + item.userData.location.toDotAddress()
        }
        holder.getView<com.ralrofen.common.widget.ExpandableTextView>(R.id.tvContent).apply {
            // `TextUtils.isEmpty` treats both null and "" as empty, so a missing caption removes
            // the view.
            if (!TextUtils.isEmpty(item.about)){
                visible()
                this.setOriginalText(item.about)
            } else {
                gone()
            }
        }
        holder.getView<com.ralrofen.common.widget.ExpandableTextView>(R.id.tvBrandContent).apply {
            if (!TextUtils.isEmpty(item.brand)){
                visible()
                this.setOriginalText("Brand: " + item.brand)
            } else {
                gone()
            }
            // When the location line is hidden, the brand text is anchored below the avatar
            // instead. Assigning `layoutParams` back, rather than only changing the field, makes
            // the view request a new layout.
            val constraintLayoutParams = layoutParams as ConstraintLayout.LayoutParams
            val topToBottomResId = if (item.userData.isHideProfile) {
                R.id.avatar
            } else {
                R.id.tvLocation
            }
            constraintLayoutParams.topToBottom = topToBottomResId
            layoutParams = constraintLayoutParams
        }
        holder.getView<ImageView>(R.id.ivPicture).apply {
            load(item.url, "option_normal")
            click {
                // The photo browser gets a one-element list at index 0 and a `UserEntity` that
                // carries only the user id, both serialized to JSON.
                val mPicList = ArrayList<PhotoEntity>()
                val pics = PhotoEntity().apply {
                    this.attachId = item.attachId
                    this.userId = item.userData.userId
                    this.url = item.url
                }
                mPicList.add(pics)
                val entity = UserEntity()
                entity.userId = item.userData.userId
                go("/common/photoBrowser", param = {
                    withString("photos", JsonUtil.toJson(mPicList))
                    withInt("index", 0)
                    withString("user_entity", JsonUtil.toJson(entity))
                    withBoolean("is_preview", false)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)
                })
            }
        }
        val tvComment = holder.getView<TextView>(R.id.tvComment)
        initMomentsComment(holder, item)
        // up vote
        val tvUpVote = holder.getView<TextView>(R.id.tvMatch)
        val ivUpVote = holder.getView<LikeAnimView>(R.id.ivUpVote)
        // A `liked` value of 1 marks the up-vote icon as selected; any other value leaves it
        // unselected.
        ivUpVote.isSelected = item.liked == 1
        // A count of zero or less shows empty text rather than "0".
        tvUpVote.text = if (item.likeCnt > 0) item.likeCnt.toString() else ""

        ivUpVote.click {
            // A tap on an already-liked post does nothing, so this button can't undo a like.
            // Otherwise the tap passes through `needVerify` first. The position is looked up at
            // tap time, so it stays right if rows have shifted since binding.
            if (item.liked == 1) return@click
            needVerify(ivUpVote.context) {
                onLikeBtnClick(getItemPosition(item))
            }
        }
        // down vote
        val tvBroadcastDown = holder.getView<TextView>(R.id.tvUnmatch)
        val ivBroadcastDown = holder.getView<ImageView>(R.id.ivUnVote)
        ivBroadcastDown.isSelected = item.downLiked == 1
        tvBroadcastDown.text = if(item.downVoteCnt > 0) item.downVoteCnt.toString() else ""
        ivBroadcastDown.click {
            needVerify(ivBroadcastDown.context) {
                onDisLikeBtnClick(getItemPosition(item))
            }
        }
        // The down-vote views are wired above but then removed from the layout, so their listener
        // can't be reached while they stay gone.
        tvBroadcastDown.gone()
        ivBroadcastDown.gone()

        //More button
        val ivMore = holder.getView<ImageView>(R.id.ic_more)
        // The More button appears only on posts by someone other than the signed-in user.
        ivMore.visible(item.userData.userId != UserManager.getInstance().user?.userId)
        ivMore.click { showBottomDialog(item) }

        holder.getView<View>(R.id.group_comment).gone()

        // 适配字体
        if (UserManager.getInstance().userSetFontScale > 1){
            tvUpVote.textSize = 15f/UserManager.getInstance().userSetFontScale
            tvComment.textSize = 15f/UserManager.getInstance().userSetFontScale
        } else {
            tvUpVote.textSize = 15f
            tvComment.textSize = 15f
        }
    }

    /**
     * Age, then gender, then a trailing ", " before the caller appends the location. For example,
     * 30 and "Female" give "30, Female, ". With no gender it gives "30, ".
     */
    private fun buildInfo(entity: ShowOffPicsEntity): String {
        val localAge: String = entity.userData.age.toString()
        val info = StringBuilder()
        // An empty gender string drops that segment, leaving just "age, ".
        val gender = TypeConfig.getInstance().typeGender.getValueByKey(entity.userData.gender, true)
        info.append(localAge)
        info.append(", ")
        if (gender.isNotEmpty()) {
            info.append(gender)
            info.append(", ")
        }
        return info.toString()
    }

    private fun showBottomDialog(item: ShowOffPicsEntity) {
        // Both dialog entries pass the same item to the block or report callback given to the
        // constructor.
        val builder = MoreDialog.Builder(context)
        builder.addBlockItem { goBlock(item) }
        builder.addReportItem { goReport(item) }
        builder.cancelButton()
            .build().show()
    }

    private fun initMomentsComment(holder: BaseViewHolder, item: ShowOffPicsEntity) {
        val tvComment1 = holder.getView<TextView>(R.id.tv_comment1)
        val tvComment2 = holder.getView<TextView>(R.id.tv_comment2)
        val tvViewMore = holder.getView<TextView>(R.id.tv_view_more_comments)
        val tvCommentCount = holder.getView<TextView>(R.id.tvComment)

        val maxCommentDisplayCount = 2 // 最多显示几条评论
        val commentEntities = item.comments
        // Caps the preview at two. Five comments give 2, one gives 1 and an empty list gives 0.
        val displayCount = minOf(commentEntities.size, maxCommentDisplayCount)

        for (i in 0 until displayCount) {
            val commentEntity = commentEntities[i]
            val commentUserName = StringUtils.deleteSugar(commentEntity.username) + ":"
            val span = getSpan(commentUserName.lowercase(), StringUtils.deleteSugar(commentEntity.commentContent))

            // The loop index picks the row, so comment 0 goes to the first view and comment 1 to
            // the second.
            when (i) {
                0 -> tvComment1.text = span
                1 -> tvComment2.text = span
            }
        }

        when {
            // Visibility follows `displayCount`. A view not filled on this bind keeps its old text
            // but is hidden.
            displayCount > 0 -> {
                when (displayCount) {
                    1 -> {
                        tvComment1.visible()
                        tvComment2.gone()
                    }
                    2 -> {
                        tvComment1.visible()
                        tvComment2.visible()
                    }
                }
            }
            else -> {
                tvComment1.gone()
                tvComment2.gone()
            }
        }

        // Counts below 1 show empty text; other counts go through `formatter()`.
        if (item.commentCnt < 1){
            tvCommentCount.text = ""
        } else {
            tvCommentCount.text = item.commentCnt.formatter()
        }

        tvCommentCount.click { }
        // Based on `commentCnt`, not the list size, so a count of 3 shows the link even if fewer
        // comments were loaded.
        tvViewMore.visible(item.commentCnt > 2)
        tvViewMore.text = string(com.ralrofen.common.R.string.view_more_comments, item.commentCnt)
    }

    /**
     * Builds the comment text with the user name part drawn in medium font.
     */
    private fun getSpan(
        commentUserName: String,
        commentContent: String
    ): SpannableStringBuilder {
        // The caller passes the name already lowercased and ending in ":". Two spaces separate it
        // from the content.
        val str = "$commentUserName  $commentContent"
        val spannableString = SpannableStringBuilder(str)
        // The span only styles the name. Overriding `updateDrawState` without calling super sets
        // the medium font and skips the default link colour and underline.
        val span = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.typeface = ResourcesCompat.getFont(context.applicationContext, com.ralrofen.libs.R.font.mm_hind_medium)
            }

            override fun onClick(widget: View) {
            }
        }
        // The span runs from 0 to the name's length, so it covers the name and colon but not the
        // spaces or the content.
        spannableString.setSpan(span, 0, commentUserName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableString
    }

}
