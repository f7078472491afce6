/*
 * Binds each inspirational story row: author avatar, name and info line, like and comment counts,
 * a horizontally paged photo strip and the story text sections. Tap handlers either call the
 * functions passed to the constructor or call the callbacks stored through the setters; each
 * callback receives the item's current list position. The photo page index is kept on the story
 * entity itself, so a recycled row returns to the page the user last left it on. The setters
 * should be called before the rows are bound, because a row's tap handlers only fire a callback
 * that has been set.
 */
package com.ralrofen.module_center.inspirational

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.CustomTreatmentStoryItemView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

import java.util.Locale

/**
 * The goBlock and goReport functions are only called from the bottom "more" dialog, and they
 * receive the whole story entity rather than a position.
 */
class StdInspirationalAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val goBlock: (StdInspirationalStoryEntity) -> Unit,
    private val goReport: (StdInspirationalStoryEntity) -> Unit,
) : BaseQuickAdapter<StdInspirationalStoryEntity, BaseViewHolder>(R.layout.item_std_treatment_story) {

    /**
     * Stays null until setGoDetails is called, so taps made before then do nothing; the Boolean
     * tells the caller whether the comment icon was tapped rather than the row.
     */
    private var goDetail: ((position: Int, commentClick: Boolean) -> Unit)? = null
    private var onCommentClick: ((position: Int) -> Unit)? = null
    /**
     * Set through setOnVoteClick and only called after needVerify lets the tap through.
     */
    private var onVoteClick: ((position: Int) -> Unit)? = null

    /**
     * Holders are reused between stories, so each view state is set in both branches of every
     * condition; otherwise a previous story's colour or visibility would carry over.
     */
    override fun convert(holder: BaseViewHolder, item: StdInspirationalStoryEntity) {
        val ivUserAvatar: ImageView = holder.getView(R.id.ivUserAvatar)
        val tvUserName: TextView = holder.getView(R.id.tvUserName)
        val tvUserInfo: TextView = holder.getView(R.id.tvUserInfo)
        val tvStoryTitle: TextView = holder.getView(R.id.tvStoryTitle)
        val tvLikeCount: TextView = holder.getView(R.id.tv_like_count)
        val ivLikeStory: LikeAnimView = holder.getView(R.id.iv_like)
        val ivCommentStory: ImageView = holder.getView(R.id.iv_comment)
        val tvCommentCount: TextView = holder.getView(R.id.tv_comment_count)
        val llStoryContent: LinearLayout = holder.getView(R.id.llStoryContent)
        val ibMore: ImageView = holder.getView(R.id.ib_more)

        // 初始化照片 View
        initPhotoView(holder, item)

        // 头像
        val avatar: Any = when {
            // A hidden profile shows a placeholder avatar, and an anonymous story overrides both
            // the placeholder and the real avatar with the anonymous head.
            item.profile.needHidden() -> CommonR.drawable.hidden_circle
            else -> item.profile.avatar
        }
        ivUserAvatar.load(
            if (item.anonymous == "1") CommonR.drawable.icon_anonymous_head else avatar,
            "option_circle",
            false,
            CommonR.drawable.svg_man_circle,
            CommonR.drawable.svg_man_circle
        )


        //用户名
        if (item.anonymous == "1") {
            // Anonymous authors get a grey name and a grey info line, matching the look of a
            // hidden profile.
            tvUserName.text = "Anonymous"
            tvUserName.setTextColor(context.color(CommonR.color.color_888888))
            tvUserInfo.setTextColor(context.color(CommonR.color.color_888888))
        } else {
            // When the flag is on, Locale.ROOT makes the uppercase result the same whatever the
            // device language is.
            tvUserName.text = if (boolean__4(CommonR.bool.username_need_cap)) {
                item.username.uppercase(Locale.ROOT)
            } else {
                item.username
            }

            if (item.profile.needHidden()) {
                tvUserName.setTextColor(context.color(CommonR.color.color_888888))
            } else {
                tvUserName.setTextColor(context.color(CommonR.color.text_theme))
            }
            tvUserInfo.setTextColor(context.color(CommonR.color.text_theme))
        }

        //个人信息
        val info = buildInfo(item)
        val formatLoc = item.profile.location.toDotAddress()
        val disTypeName = InspirationalSortManager.getInstance()
            .getDisplayName(item.disability)

        // Example: an info prefix of "30, Female, ", a location of "Paris" and a disability name
        // of "Deaf" give "30, Female, Paris | Deaf"; an empty disability name drops the " | "
        // part.
        val userInfoText = buildString {
            append(info)
            append(formatLoc)
            if (disTypeName.isNotEmpty()) {
                append(" | ")
                append(disTypeName)
            }
        }
        // The text is still set while the view is hidden, so only visibility depends on anonymity
        // and the hidden state.
        val showInfo = !item.profile.needHidden() && item.anonymous != "1"
        tvUserInfo.visible(showInfo)
        tvUserInfo.text = userInfoText

        // 个人资料详情
        listOf(tvUserName, ivUserAvatar, tvUserInfo).clicks {
            // On anonymous stories the name, avatar and info taps are consumed but open nothing.
            if (item.anonymous != "1") {
                goProfile(
                    userId = item.profile.userId,
                    source = "",
                    needHidden = item.profile.needHidden(),
                    context = context
                )
            }
        }

        // 评论数量
        tvCommentCount.text = if (item.commentCnt > 0) {
            "${item.commentCnt}"
        } else {
            ""
        }

        // 赞数
        tvLikeCount.text = if (item.voters.size > 0) {
            "${item.voters.size}"
        } else {
            ""
        }

        // 选中状态
        ivLikeStory.isSelected = item.isVoted == 1

        //点赞
        ivLikeStory.click {
            // The position is looked up when the tap happens, not when the row is bound, so it
            // follows any inserts or removals made since the bind.
            needVerify(context) {
                onVoteClick?.invoke(getItemPosition(item))
            }
        }

        //故事标题
        tvStoryTitle.text = "\"${item.subject}\""

        //进入详情
        holder.itemView.click { goDetail?.invoke(getItemPosition(item), false) }

        //评论
        ivCommentStory.click {
            // Passing true lets the detail screen tell a comment-icon tap apart from a row tap.
            goDetail?.invoke(getItemPosition(item), true)
        }

        //弹窗
        ibMore.visible(item.profile.userId != UserManager.getInstance().user?.userId)
        ibMore.click {
            showBottomDialog(item)
        }

        // Rebuilt from scratch on every bind because the layout is shared with whatever story the
        // holder showed before.
        initStoryContent(llStoryContent, item)


        ibMore.visible(item.profile.userId != UserManager.getInstance().user?.userId)
        ibMore.click {
            showBottomDialog(item)
        }
    }

    /**
     * 个人信息
     */
    private fun buildInfo(item: StdInspirationalStoryEntity): String {
        // The trailing ", " separates gender from the location appended later; with no gender text
        // it follows the age instead.
        val infoStr = StringBuilder()
        // Whatever text the gender lookup returns is added only when it is not empty.
        val unknown = TypeConfig.getInstance().typeGender
            .getValueByKey(item.profile.gender, true)

        // Example: age 30 with gender text "Female" gives "30, Female, "; with no gender text it
        // gives "30, ".
        infoStr.append(item.profile.age)
        infoStr.append(", ")
        if (unknown.isNotEmpty()) {
            infoStr.append(unknown)
            infoStr.append(", ")
        }
        return infoStr.toString()
    }

    /**
     * The block entry is left out for anonymous stories, while the report entry is always present.
     */
    private fun showBottomDialog(item: StdInspirationalStoryEntity) {
        // 展开底部弹窗
        val builder = MoreDialog.Builder(context)
        if (item.anonymous != "1") {
            builder.addBlockItem {
                goBlock.invoke(item)
            }
        }
        builder.addReportItem {
            goReport.invoke(item)
        }
        builder.cancelButton().build().show()
    }

    @Suppress("INVISIBLE_SETTER")
    private fun initPhotoView(holder: BaseViewHolder, item: StdInspirationalStoryEntity) {
        val rvPhotos: RecyclerView = holder.getView(R.id.rvPhotos)
        val tvPhotoNum: TextView = holder.getView(R.id.tvPhotoNum)

        // hide the photo views when there are no attachments
        if (item.attachments.isEmpty()) {
            rvPhotos.gone()
            tvPhotoNum.gone()
        } else {
            // The saved page lives on the entity and outlasts binds; if the attachment list has
            // shrunk (saved page 3, now 2 photos), it falls back to the first page.
            if (item.attachScrollPosition >= item.attachments.size) {
                item.attachScrollPosition = 0
            }
            // 总数
            tvPhotoNum.text = "${item.attachScrollPosition + 1}/${item.attachments.size}"

            rvPhotos.visible()
            // A single photo shows no "1/1" counter.
            if (item.attachments.size > 1) {
                tvPhotoNum.visible()
            } else {
                tvPhotoNum.gone()
            }

            rvPhotos.layoutManager =
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // PagerSnapHelper.attachToRecyclerView throws if an OnFlingListener is already set,
            // and a recycled holder still carries the helper from its previous bind, so the
            // listener is cleared first.
            rvPhotos.onFlingListener = null
            // Scroll listeners left by earlier binds of this holder are dropped before new ones are added.
            rvPhotos.clearOnScrollListeners()

            PagerSnapHelper().attachToRecyclerView(rvPhotos)

            // A fresh photo adapter is created on every bind, holding its own copy of the
            // attachment list.
            val adapter = StdStoryPhotoPagerAdapter(lifecycleOwner)
            adapter.data = item.attachments.toMutableList()
            adapter.notifyDataSetChanged()
            // Every attachment is passed to the photo browser, not just the tapped one, together
            // with the tapped index, so the browser opens at that photo and can still page through
            // the rest.
            adapter.setOnItemClickListener { _, _, i ->
                val photos: ArrayList<PhotoEntity> = arrayListOf()
                item.attachments.forEach {
                    photos.add(PhotoEntity(url = it.url).apply {
                        this.userId = item.profile.userId
                        this.attachId = it.id
                    })
                }
                val userEntity = UserEntity(
                    userId = item.profile.userId
                )
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(photos))
                    withInt("index", i)
                    withString("user_entity", JsonUtil.toJson(userEntity))
                    withBoolean("is_preview", false)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)
                    // Blocking is offered only for stories that are not anonymous, which matches
                    // the bottom dialog.
                    withBoolean("IS_SHOW_BLOCK", item.anonymous != "1")
                    withBoolean("is_anonymous", item.anonymous == "1")
                }
            }
            rvPhotos.adapter = adapter

            // 滑动时更新当前页码
            rvPhotos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // The counter and the saved page change only once scrolling settles, so a snapped
                // page is recorded rather than each frame of a drag.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                    // The story is read from the tag set at the end of this bind, not from the
                    // captured item, so a missing or wrong-typed tag simply skips the update.
                    val story = recyclerView.tag as? StdInspirationalStoryEntity ?: return
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val position = layoutManager.findFirstVisibleItemPosition()
                    // findFirstVisibleItemPosition returns -1 when no item is laid out; that value
                    // is ignored so the saved page never goes negative.
                    if (position < 0) return
                    story.attachScrollPosition = position
                    tvPhotoNum.text = "${position + 1}/${story.attachments.size}"
                }
            })
            // Restores the page saved for this story, which the counter text above already shows.
            rvPhotos.scrollToPosition(item.attachScrollPosition)
            rvPhotos.tag = item
        }
    }

    /**
     * 点赞回调
     */
    fun setOnVoteClick(onVoteClick: ((pos: Int) -> Unit)) {
        this.onVoteClick = onVoteClick
    }

    /**
     * 点击评论回调
     */
    fun setOnCommentClick(onCommentClick: ((pos: Int) -> Unit)) {
        this.onCommentClick = onCommentClick
    }

    /**
     * 进入详情
     */
    fun setGoDetails(goDetails: ((pos: Int, commentClick: Boolean) -> Unit)) {
        this.goDetail = goDetails
    }

    /**
     * Empty sections are skipped by addContentItem, so a story with no advice shows only its main
     * text, and one with neither shows nothing.
     */
    fun initStoryContent(contentLayout: LinearLayout, item: StdInspirationalStoryEntity) {
        contentLayout.removeAllViews()

        // 我的故事
        contentLayout.addContentItem("", item.text)

        // 给其它成员的建议
        contentLayout.addContentItem(
            string(R.string.advice_to_other_members_tip),
            item.advice
        )
    }

    /**
     * The qualified receiver uses the adapter's context for the new view rather than the
     * LinearLayout's own context.
     */
    private fun LinearLayout.addContentItem(title: String, content: String) {
        if (content.isEmpty()) return // 为空时不显示
        val view = CustomTreatmentStoryItemView(
            this@StdInspirationalAdapter.context,
            title = title,
            content = content
        )
        addView(view)
    }
}
