/*
 * Item provider that binds the poll row of the moments list, registered under
 * MomentsListAdapter.POLL_TYPE. convert fills three parts in turn: the author header, then the
 * description and poll layout, then the like and comment bar. The header treats the author as a
 * support account when the processed name matches an entry of a string-array resource; that hides
 * the location and the more button and turns off profile navigation. Clicks go to the constructor
 * callbacks for the more menu and the detail page, or to likeMoment for the heart, with other
 * users' moments gated behind needVerify.
 */
package com.ralrofen.moment.ui.moments

import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import com.ralrofen.moment.likeMoment
import com.ralrofen.moment.widget.MomentPollLayout
import java.util.Locale

class MomentPollProvider constructor(
    private val clickMore: (item: TimeLineEntity) -> Unit,
    private val clickDetail: (item: TimeLineEntity, needFocus: Boolean) -> Unit
) : BaseItemProvider<TimeLineEntity>() {

    /**
     * Scratch flag that each header bind resets and recomputes; because one provider serves every
     * row, click lambdas must copy it instead of reading it later.
     */
    private var isSupport = false
    override val layoutId: Int = R.layout.item_moment_poll
    override val itemViewType: Int = MomentsListAdapter.POLL_TYPE

    /**
     * Loaded once per provider and compared case-insensitively against the processed username.
     */
    private val supportArray = StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)

    override fun convert(helper: BaseViewHolder, item: TimeLineEntity) {
        initMomentHeader(helper, item)
        initMomentPoll(helper, item)
        initMomentsLikeComment(helper, item)
    }

    private fun initMomentPoll(helper: BaseViewHolder, item: TimeLineEntity) {
        val pollLayout = helper.getView<MomentPollLayout>(R.id.poll_layout)
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_content)
        // Hidden when the description is empty, yet the text is still set, so a recycled view
        // never shows the previous item's text.
        tvContent.visible(item.timelineDes.isNotEmpty())
        tvContent.setOriginalText(item.timelineDes.cleanString())
        pollLayout.setIsDetailStyle(false)
        pollLayout.setData(item)
    }

    private fun initMomentHeader(holder: BaseViewHolder, item: TimeLineEntity) {
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvLocation = holder.getView<TextView>(R.id.tv_location)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ibMore = holder.getView<ImageView>(R.id.ib_more)
        // Hidden authors get the hidden placeholder drawable instead of their avatar;
        // default_avatar covers both loading and failure.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle",
            holderRes = com.ralrofen.common.R.drawable.default_avatar,
            error = com.ralrofen.common.R.drawable.default_avatar,
            cropInfo = item.cropInfo
        )
        isSupport = false
        // The name passes through deleteSugar and support2AppName before both display and the
        // support comparison, so the array must hold names in that processed form.
        val userName = com.ralrofen.common.util.StringUtils.deleteSugar(item.username).support2AppName()
        val tempName =
            if (tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) userName.uppercase(Locale.ROOT) else userName
        tvName.text = tempName
        // Support accounts hide location and menu and have no profile page
        if (supportArray.isNotEmpty()) {
            supportArray.forEach {
                if (userName.equals(it, true)) {
                    isSupport = true
                }
            }
        }
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }
        tvLocation.text = UserHelper.getAddress2Age2Gender(
            LocationEntity(
                city = item.city,
                countCode = item.countCode,
                country = item.country,
                state = item.state,
                stateAbbr = item.stateAbbr
            ).toDotAddress(),
            item.age,
            item.gender
        )
        tvLocation.visible(!isSupport)
        ibMore.visible(!isSupport)
        ibMore.click {
            clickMore.invoke(item)
        }
        // Captured copy, because the lambda runs later, when isSupport may hold another row's
        // value.
        val rowIsSupport = isSupport
        listOf(tvName, tvLocation, ivAvatar).clicks {
            if (rowIsSupport) return@clicks
            goProfile(
                userId = item.userId,
                pageFrom = "Moments",
                isHidden = item.needHidden(),
                context = context
            )
        }
    }

    private fun initMomentsLikeComment(
        holder: BaseViewHolder,
        item: TimeLineEntity
    ) {
        val ivHeart = holder.getView<LikeAnimView>(R.id.iv_heart)
        val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
        val ivMessage = holder.getView<ImageView>(R.id.iv_message)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)

        // Zero comments remove the count from layout, while zero likes below only make their count
        // invisible and keep its space.
        if (item.commentsCount < 1) {
            tvCommentCount.gone()
        } else {
            tvCommentCount.text = item.commentsCount.formatter()
            tvCommentCount.visible()
        }
        ivMessage.click {
            clickDetail.invoke(item, true)
        }

        tvCommentCount.keepOriginTextSize(15f)
        tvLikeCount.keepOriginTextSize(15f)

        ivHeart.isSelected = item.liked == 1

        ivHeart.click {
            // Reads liked at click time, so the same listener toggles: liked == 1 unlikes, and any
            // other value likes.
            fun likeMoment() {
                val needLike = item.liked != 1
                likeMoment(item, needLike)
            }
            // The user's own moments skip the verification gate; for all others the like runs only
            // through needVerify's callback.
            if (item.userId == UserManager.getInstance().user?.userId) {
                likeMoment()
            } else {
                context.needVerify {
                    likeMoment()
                }
            }
        }

        if (item.likedCnt < 1) {
            tvLikeCount.invisible()
        } else {
            tvLikeCount.text = item.likedCnt.formatter()
            tvLikeCount.visible()
        }
    }
}
