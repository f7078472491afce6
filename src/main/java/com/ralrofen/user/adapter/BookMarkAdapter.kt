/*
 * Binds saved-bookmark story entries to item_saved_bookmark rows, with avatar, user info, content,
 * like count, comment count and a bookmark toggle. The full convert sets up every view and click
 * handler. The payload convert only reapplies a vote change to the like icon and count. Likes are
 * applied to the entity and views at once, then sent by voteRequest, which rolls the entity back
 * if the request fails. Bookmark, block and report taps are passed to the constructor lambdas, so
 * the caller owns those actions.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R

/**
 * subscribe is called when the entry's isSubscribed is 0, and unSubscribe gets the row's binding
 * position when it is 1; goBlock and goReport come from the more dialog, and categoryName is
 * forwarded to the detail page.
 */
class BookMarkAdapter(
    val categoryName: String, private val goBlock: (MoreInfoStoryEntity) -> Unit,
    private val goReport: (MoreInfoStoryEntity) -> Unit,
    val subscribe: (MoreInfoStoryEntity) -> Unit,
    val unSubscribe: (Int, MoreInfoStoryEntity) -> Unit
) : BaseQuickAdapter<MoreInfoStoryEntity, BaseViewHolder>(R.layout.item_saved_bookmark, null) {

    /**
     * Handles a partial rebind: reads only the first payload, an Int vote state (1 liked,
     * otherwise unliked), and moves voteCnt by one to match. For example, voteCnt 4 with payload 1
     * becomes 5 and the label shows "5".
     */
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        val ivLike = holder.getView<LikeAnimView>(R.id.iv_like)
        val tvLikeCnt = holder.getView<TextView>(R.id.likeCnt)
        item.isVoted = payloads[0] as Int
        if (payloads[0] == 1) {
            item.voteCnt = item.voteCnt.plus(1)
        } else {
            item.voteCnt = item.voteCnt.minus(1)
        }
        tvLikeCnt.visible(item.voteCnt > 0)
        tvLikeCnt.text = item.voteCnt.toString()
        tvLikeCnt.visible(item.voteCnt > 0)
        ivLike.isSelected = item.isVoted == 1
    }

    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        //点赞
        val ivLike = holder.getView<LikeAnimView>(R.id.iv_like)
        //点赞数
        val tvLikeCnt = holder.getView<TextView>(R.id.likeCnt)
        //收藏
        val tvBookMarkTv = holder.getView<ImageView>(R.id.iv_bookmark)
        //收藏tips
        val tvBookMark = holder.getView<TextView>(R.id.tv_bookmark)
        val certifiedIconLayout =
            holder.getView<UserCertifiedIconLayout>(R.id.certified_icon)
        // Anonymous (needHidden) entries show no certification icons; other entries get their
        // icons rebuilt from the entity on every bind.
        when {
            item.needHidden() -> {
                certifiedIconLayout.gone()
            }
            else -> {
                certifiedIconLayout.visible()
                initIcons(item, certifiedIconLayout)
            }
        }
        certifiedIconLayout.visible(!item.needHidden())
        tvBookMarkTv.isSelected = item.isSubscribed == 1
        //收藏点击
        tvBookMarkTv.click {
            // The icon flips immediately, but nothing in this adapter changes isSubscribed, so the
            // next tap picks the callback from whatever the caller has stored. A value other than
            // 0 or 1 flips the icon and calls neither.
            tvBookMarkTv.isSelected = !tvBookMarkTv.isSelected
            if (item.isSubscribed == 0) {
                subscribe(item)
            } else if (item.isSubscribed == 1) {
                unSubscribe(holder.bindingAdapterPosition, item)
            }
        }
        //点赞
        ivLike.click {
            ivLike.context.needVerify {
                ivLike.isSelected = !ivLike.isSelected
                var type = 0
                // Optimistic update: state and count change before the request, and voteRequest
                // reverses the state and count change if it fails.
                if (ivLike.isSelected) {
                    type = 1
                    item.isVoted = 1
                    item.voteCnt = item.voteCnt + 1
                } else {
                    type = 0
                    item.isVoted = 0
                    item.voteCnt = item.voteCnt - 1
                }
                // When unliking brings the count from 1 to 0, the number is hidden instead of
                // showing "0".
                if (item.voteCnt > 0) {
                    tvLikeCnt.text = item.voteCnt.toString()
                    tvLikeCnt.visible()
                } else {
                    tvLikeCnt.invisible()
                }
                voteRequest(type, item)
            }
        }
        // The like state and count are set from the entity on every bind, so a recycled row never
        // keeps the previous entry's state.
        ivLike.isSelected = item.isVoted == 1
        tvLikeCnt.visible(item.voteCnt > 0)
        tvLikeCnt.text = item.voteCnt.toString()
        tvLikeCnt.visible(item.voteCnt > 0)

        val tvInfo = holder.getView<TextView>(R.id.tv_info)

        // For age 30 and gender "Male" this gives "30, Male, " followed by the location. With no
        // gender string, "30, " is followed by the location.
        tvInfo.text = buildInfo(item) + item.location.toDotAddressContainCountry()
        // Taps on the info line and the username are forwarded to the avatar, so all three open
        // the same profile.
        tvInfo.click {
            holder.getView<View>(R.id.iv_avatar).performClick()
        }
        if (item.needHidden()) tvInfo.gone() else tvInfo.visible()
        // load receives either a drawable resource id for anonymous entries or item.avatar, hence
        // the Any type.
        val profile: Any = if (item.needHidden()) {
            com.ralrofen.common.R.drawable.hidden_circle
        } else {
            item.avatar
        }
        val ivAvatarView = holder.getView<ImageView>(R.id.iv_avatar)
        ivAvatarView.load(
            profile,
            option = "option_circle",
            isCircle = true
        )
        ivAvatarView.click {
            goProfile(
                userId = item.userId,
                pageFrom = "",
                isHidden = item.needHidden(),
                context = ivAvatarView.context
            )
        }

        val username = holder.getView<TextView>(R.id.tv_username)
        username.text = item.username
        //匿名昵称颜色
        username.setTextColor(
            if (item.needHidden())
                username.context.color(com.ralrofen.common.R.color.color_888888) else
                username.context.color(com.ralrofen.common.R.color.text_theme)
        )
        username.click {
            holder.getView<View>(R.id.iv_avatar).performClick()
        }
        //匿名默认居中
        username.layoutParams = (username.layoutParams as ConstraintLayout.LayoutParams).apply {
            if (item.needHidden()) {
                topToTop = R.id.iv_avatar
                bottomToBottom = R.id.iv_avatar
            } else {
                topToTop = R.id.iv_avatar
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            }
        }
        val contentTv = holder.getView<ExpandableTextView>(R.id.tv_content)
        val tvSmallerContent = holder.getView<TextView>(R.id.tv_smallerContent)
        if (item.smallerContent.isNotEmpty()) {
            val data = buildString {
                if (item.categoryName == "business_story") {
                    append("I'm in the field of ")
                }
                append(item.smallerContent)
            }
            tvSmallerContent.text = data
            tvSmallerContent.visible()
        } else {
            tvSmallerContent.gone()
        }
        contentTv.setOriginalText(StringUtils.deleteSugar(item.content))
        //更多 (他人 显示，自己 隐藏)
        val ivMore = holder.getView<ImageView>(R.id.ic_more)
        // Shown only for entries by other users; with no logged-in user the right side is null.
        ivMore.visible(item.userId != UserManager.getInstance().user?.userId)
        ivMore.click {
            showBottomDialog(item)
        }
        val ivCommentTv = holder.getView<ImageView>(R.id.ic_comment)
        val commentCountTv = holder.getView<TextView>(R.id.tv_comment_count)
        // A zero comment count leaves the label empty instead of showing "0".
        if (item.totalCommentNum > 0) {
            commentCountTv.text = item.totalCommentNum.toString()
        } else {
            commentCountTv.text = ""
        }
        // Opens the detail route with the entry serialized to JSON, this adapter's categoryName
        // and key_show_softboard set to true.
        listOf(ivCommentTv, commentCountTv).clicks {
            go("/tabAppCenter/more_info_detail") {
                withString("more_info_entity", JsonUtil.toJson(item))
                withString("category_name", categoryName)
                withBoolean("key_show_softboard", true)
            }
        }
        keepOriginTextSize(tvLikeCnt, commentCountTv, tvBookMark)
    }

    /**
     * 适配屏幕字体 文字大小不随系统设置变化
     */
    private fun keepOriginTextSize(tvLikeCnt: TextView, commentCountTv: TextView, tvBookMark: TextView) {
        // Applied on every bind so that the three counters stay at 16f.
        listOf(
            tvLikeCnt, commentCountTv, tvBookMark
        ).forEach {
            it.keepOriginTextSize(16f)
        }
    }

    /**
     * Produces age then gender, each followed by ", ", and the caller appends the location
     * directly. Gender text comes from TypeConfig's typeGender lookup, and an empty result is
     * skipped.
     */
    private fun buildInfo(item: MoreInfoStoryEntity): String {
        val builder = StringBuilder()
        val type =
            TypeConfig.getInstance().typeGender
        val genderStr = type.getValueByKey(item.gender, true)
        builder.append(item.age).append(", ")
        if (genderStr.isNotEmpty()) {
            builder.append(genderStr).append(", ")
        }
        return builder.toString()
    }


    /**
     * Sends the vote for the entry's category and author. Success only records type as isVoted.
     * Failure undoes the optimistic change on the entity for type 0 or 1, e.g. a like that raised
     * voteCnt from 4 to 5 returns it to 4 with isVoted 0. The icon and count views keep the
     * optimistic state until the row is bound again.
     */
    fun voteRequest(type: Int, item: MoreInfoStoryEntity) {
        ApiService.getApi().moreInfoVote(item.categoryId.toString(), item.userId, type)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
                item.isVoted = type
            }, failure = {
                when (type) {
                    0 -> {
                        item.isVoted = 1
                        item.voteCnt = item.voteCnt + 1
                    }
                    1 -> {
                        item.isVoted = 0
                        item.voteCnt = item.voteCnt - 1
                    }
                }
            }))
    }

    /**
     * Builds a dialog with block and report entries plus a cancel button; each entry passes this
     * item to its constructor lambda.
     */
    private fun showBottomDialog(item: MoreInfoStoryEntity) {
        MoreDialog.Builder(context).apply {
            addBlockItem {
                goBlock(item)
            }
            addReportItem {
                goReport(item)
            }
        }
            .cancelButton()
            .build()
            .show()
    }

    /**
     *初始化用户信息的Icons
     */
    private fun initIcons(user: MoreInfoStoryEntity, iconLayout: UserCertifiedIconLayout) {
        // Copies only the membership, verification, gender and income-verification fields into a
        // new UserEntity, because setUser takes a UserEntity rather than the story entry.
        val subUser = UserEntity().apply {
            member = user.member
            verified = user.verified
            gender = user.gender
            verifiedIncome = user.verifiedIncome
            verifiedIncomeType = user.verifiedIncomeType
        }
        iconLayout.setUser(
            subUser
        )
    }
}
