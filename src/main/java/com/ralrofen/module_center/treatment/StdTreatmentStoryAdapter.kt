/*
 * Fills each list row with one treatment story: the author's avatar, name and info line, the
 * title, like and comment counts, and a content area with one titled section per non-empty story
 * field. Anonymous stories (anonymous == "1") and hidden profiles get a placeholder avatar and
 * grey text. Only non-anonymous stories open the author profile or offer blocking. Vote and detail
 * taps look up the item's position and pass it to callbacks set through setOnVoteClick and
 * setGoDetails, which must be set before taps occur or the taps do nothing. Block and report go
 * through the more dialog to the constructor lambdas.
 */
package com.ralrofen.module_center.treatment

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.CustomTreatmentStoryItemView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import com.ralrofen.common.R as CommonR

/**
 * goBlock and goReport receive the whole entity rather than a position, and are reached only from
 * the more dialog.
 */
class StdTreatmentStoryAdapter(private val goBlock: (StdTreatmentStoryEntity) -> Unit,private val goReport: (StdTreatmentStoryEntity) -> Unit) :
    BaseQuickAdapter<StdTreatmentStoryEntity, BaseViewHolder>(R.layout.item_std_treatment_story){
    /**
     * isComment is true only from the comment icon; the title and content-area taps pass false.
     */
    private var goDetail: ((position: Int, isComment: Boolean) -> Unit)? = null
    private var onCommentClick: ((position: Int) -> Unit)? = null
    /**
     * Invoked only inside the needVerify block, so a vote tap passes through needVerify before the
     * callback runs.
     */
    private var onVoteClick:((position: Int) -> Unit)? = null

    /**
     * Rows are reused, so every size, colour, visibility and listener is set again on each bind; a
     * branch that set nothing would leave the previous story's state in place.
     */
    override fun convert(holder: BaseViewHolder, item: StdTreatmentStoryEntity) {
        val ivUserAvatar = holder.getView<ImageView>(R.id.ivUserAvatar)
        val tvUserName = holder.getView<TextView>(R.id.tvUserName)
        val tvUserInfo = holder.getView<TextView>(R.id.tvUserInfo)
        val tvStoryTitle = holder.getView<TextView>(R.id.tvStoryTitle)
        val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
        val ivLike = holder.getView<LikeAnimView>(R.id.iv_like)
        val ivComment = holder.getView<ImageView>(R.id.iv_comment)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)
        val llStoryContent = holder.getView<LinearLayout>(R.id.llStoryContent)
        val ibMore = holder.getView<ImageView>(R.id.ib_more)

        // For example, a scale of 1.25 gives 15 / 1.25 = 12 for both counts, while any scale at or
        // below 1 keeps 15.
        if (UserManager.getInstance().userSetFontScale > 1f) {
            tvLikeCount.textSize = 15f / UserManager.getInstance().userSetFontScale
            tvCommentCount.textSize = 15f / UserManager.getInstance().userSetFontScale
        }else{
            tvLikeCount.textSize = 15f
            tvCommentCount.textSize = 15f
        }


        // Anonymous takes precedence over a hidden profile, which takes precedence over the real
        // avatar; the last two arguments are both the same man-circle drawable.
        ivUserAvatar.load(
            if (item.anonymous == "1") CommonR.drawable.icon_anonymous_head else {
                if (item.profile.needHidden()) CommonR.drawable.hidden_circle else item.profile.avatar
            },
            "option_circle",
            false,
            CommonR.drawable.svg_man_circle, CommonR.drawable.svg_man_circle
        )
        tvUserName.text = if (item.anonymous == "1") "Anonymous" else item.username.uppercase()
        // The grey colour applies to anonymous or hidden authors; everyone else gets the theme
        // colour.
        if (item.anonymous == "1") {
            tvUserName.setTextColor(color(context, CommonR.color.color_888888))
            tvUserInfo.setTextColor(color(context, CommonR.color.color_888888))
        } else {
            if (item.profile.needHidden()) {
                tvUserName.setTextColor(color(context, CommonR.color.color_888888))
                tvUserInfo.setTextColor(color(context, CommonR.color.color_888888))
            }else{
                tvUserName.setTextColor(color(context, CommonR.color.text_theme))
                tvUserInfo.setTextColor(color(context, CommonR.color.text_theme))
            }
        }

        // This builds "age, gender, " then the location, e.g. "30, Male, " plus the address. An
        // empty gender leaves "age, " before the location.
        val builder = StringBuilder()
        builder.append(item.profile.age).append(", ")
        val genderValue: String =
            TypeConfig.getInstance().typeGender.getValueByKey(item.profile.gender, true)
        if (genderValue.isNotEmpty()) {
            builder.append(genderValue).append(", ")
        }
        var info = builder.toString()
        // Appends the location dotted address, for example "30, Male, " followed by that address.
        info += item.profile.location.toDotAddress()
        val disabilityDisplayName =
            StdTreatmentSortManager.getInstance().getDisplayName(item.disability.toString())
        // A disability with a display name adds a suffix such as " | Name"; an empty display name
        // adds nothing.
        info += if (disabilityDisplayName.isNotEmpty()) " | $disabilityDisplayName" else ""
        // The text is still assigned below even when the view is hidden for anonymous or hidden
        // authors.
        visible(tvUserInfo, !item.profile.needHidden() && item.anonymous != "1")
        tvUserInfo.text = info
        tvStoryTitle.text = item.title
        // Zero counts show blank instead of "0"; the like count is the size of the voters list,
        // not a stored number.
        tvCommentCount.text = if (item.commentCnt > 0) "${item.commentCnt}" else ""
        tvLikeCount.text = if (item.voters.size > 0) "${item.voters.size}" else ""
        ivLike.setSelected(item.isVoted == 1)
        // getItemPosition runs at tap time, so the position reflects the item's current index
        // after any earlier inserts or removals.
        ivLike.click {
            needVerify(context) {
                this.onVoteClick?.invoke(getItemPosition(item))
            }
        }
        tvStoryTitle.click {
                this.goDetail?.invoke(getItemPosition(item),false)
        }
        ivComment.click {
            this.goDetail?.invoke(getItemPosition(item),true)
        }
        llStoryContent.click {
            this.goDetail?.invoke(getItemPosition(item),false)
        }
        // Avatar, name and info share one handler; taps on anonymous stories do nothing.
        arrayOf(ivUserAvatar, tvUserName, tvUserInfo).clicks {
            if (item.anonymous != "1") {
                goProfile(
                    null,
                    item.profile.userId,
                    0,
                    null,
                    "",
                    0,
                    null,
                    false,
                    item.profile.needHidden(),
                    context
                )
            }
        }
        // The more button is hidden on the current user's own stories; when no user is logged in,
        // the comparison is against null, so it shows for any story with a user id.
        visible(ibMore, item.profile.userId != UserManager.getInstance().user?.userId)
        ibMore.click {
            showBottomDialog(item)
        }

        initStoryContent(llStoryContent,item)

    }
    /**
     * Block is offered only for non-anonymous stories, while Report and Cancel always appear.
     */
    private fun showBottomDialog(item: StdTreatmentStoryEntity) {
        val builder = MoreDialog.Builder(context)

        if (item.anonymous!="1") {
            builder.addBlockItem {
                goBlock(item)
            }
        }

        builder.addReportItem {
            goReport(item)
        }

        val dialog = builder.cancelButton().build()
        dialog.show()
    }

    fun setOnVoteClick(onVoteClick: (position: Int) -> Unit) {
        this.onVoteClick = onVoteClick
    }

    fun setOnCommentClick(onCommentClick: (position: Int) -> Unit) {
        this.onCommentClick = onCommentClick
    }

    fun setGoDetails(goDetails: (position: Int, isComment: Boolean) -> Unit) {
        goDetail = goDetails
    }

    fun initStoryContent(llStoryContent:LinearLayout,item: StdTreatmentStoryEntity) {
        // Clearing first stops a reused row from piling up sections from earlier stories.
        llStoryContent.removeAllViews()

        // 根据字段内容是否存在，动态添加不同的Item
        addContentItem(llStoryContent, string(R.string.details_of_condition_tip), item.details)
        addContentItem(llStoryContent, string(R.string.drugs_take_and_dosages_tip), item.dosages)
        addContentItem(llStoryContent, string(R.string.efficacy_tip), item.efficacy)
        addContentItem(llStoryContent, string(R.string.side_effects_tip), item.sideEffects)
        addContentItem(llStoryContent, string(R.string.other_types_of_treatments_tip), item.otherTreatments)
        addContentItem(llStoryContent, string(R.string.advice_to_other_members_tip), item.advice)

    }
    /**
     * Empty values add no view, so a story with all six fields empty leaves the content area
     * empty.
     */
    private fun addContentItem(llStoryContent:LinearLayout,key: String, value: String) {
        if (value.isNotEmpty()) {
            llStoryContent.addView(CustomTreatmentStoryItemView(context, title = key, content = value))
        }
    }
}
