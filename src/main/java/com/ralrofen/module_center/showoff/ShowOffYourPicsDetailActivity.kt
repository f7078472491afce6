/*
 * Shows one show-off photo post, passed in through the intent, with its owner's header, the
 * picture, the vote counts and a paged list of comments. From here the viewer can vote, comment,
 * delete or hide comments, and block or report users. initView reads the entity, fills the views,
 * wires the listeners, builds the comment adapter and requests the first page. Every later change
 * mutates that same detailItem object in place and is broadcast as ShowOffYourStatusChangeEvent.
 * EventBus events from other screens (likes, blocks, profile comment changes) update detailItem
 * and the list in turn, and the subscription is dropped in finish.
 */
package com.ralrofen.module_center.showoff

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.data.entity.ShowOffPicsEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.ShowOffYourStatusChangeEvent
import com.ralrofen.common.event.ShowOffYourStatusForProfileChangeEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * ARouter path other screens use to open this page. The caller must put a ShowOffPicsEntity under
 * "KEY_SHOW_OFF_YOUR_PICS_DETAILS", because initView casts the extra to a non-null type and throws
 * if it is missing.
 */
@Route(path = "/tabAppCenter/showOffYourPicsDetails")
class ShowOffYourPicsDetailActivity : BaseActivity() {
    /**
     * The single entity that every handler reads and mutates. It is set once in initView. Vote,
     * comment, delete and event handlers change its fields in place and pass the same object out
     * in events.
     */
    private var detailItem: ShowOffPicsEntity? = null

    private val ivAvatar by bind<ImageView>(R.id.avatar)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val tvName by bind<TextView>(R.id.tvUsername)
    private val ivPremium by bind<TextView>(R.id.ivPremium)
    private val tvVerifyMultimillionaire by bind<TextView>(R.id.tvVerifyMultimillionaire)
    private val ivVerify by bind<ImageView>(R.id.ivVerify)
    private val tvLocation by bind<TextView>(R.id.tvLocation)
    private val tvBrandContent by bind<TextView>(R.id.tvBrandContent)
    private val tvContent by bind<TextView>(R.id.tvContent)
    private val ivPicture by bind<ImageView>(R.id.ivPicture)
    private val recyclerComments by bind<RecyclerView>(R.id.recycler_comments)
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh)
    private val tvMatch by bind<TextView>(R.id.tvMatch)
    private val tvUnmatch by bind<TextView>(R.id.tvUnmatch)
    private val ivUpVote by bind<LikeAnimView>(R.id.ivUpVote)
    private val ivUnVote by bind<ImageView>(R.id.ivUnVote)
    private val ivMore by bind<ImageView>(R.id.ic_more)
    private val commentTitle by bind<TextView>(R.id.tv_comment_title)
    private val etComment by bind<EditText>(R.id.et_comment)
    private val tvPost by bind<TextView>(R.id.tv_post)
    /**
     * Comment page requested next by getCommentById. It starts at 1 and the load-more listener
     * increments it before each request. Page 1 also shows the full-screen loading view.
     */
    private var pageNum = 1
    private val nsvRoot by bind<NestedScrollView>(R.id.ns_scroll)

    /**
     * Created in initCommentList. initView calls that before getCommentById, so the first page of
     * results has an adapter to land in.
     */
    lateinit var commentsAdapter: ShowOffYourPicsCommentAdapter

    /**
     * This produces the age followed by ", gender, " so the location can be appended directly. For
     * example, age 30 and gender label "Man" give "30, Man, ". With an empty gender label it gives
     * "30, ".
     */
    private fun buildInfo(item: ShowOffPicsEntity): String {
        val info = StringBuilder()
        // Empty when the gender key has no label, and in that case buildInfo leaves the gender
        // part out.
        val genderV = TypeConfig.getInstance().typeGender.getValueByKey(item.userData.gender, true)
        info.append(item.userData.age)
        info.append(", ")
        if (genderV.isNotEmpty()) {
            info.append(genderV)
            info.append(", ")
        }
        return info.toString()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_show_off_your_pics_detail
    }

    override fun initView() {
        // Throws if the extra is absent or of another type, so the screen cannot open without an
        // entity.
        val item = intent.getSerializableExtra("KEY_SHOW_OFF_YOUR_PICS_DETAILS") as ShowOffPicsEntity
        detailItem = item
        detailItem?.let { entity ->
            tvName.text = StringUtils.deleteSugar(entity.userData.username).support2AppName()
            // A hidden profile gets a grey name, and the same flag swaps the avatar and hides the
            // location below.
            tvName.setTextColor(
                if (entity.userData.isHideProfile) {
                    color(this, com.ralrofen.common.R.color.color_888888)
                } else {
                    color(this, com.ralrofen.common.R.color.text_theme)
                }
            )
            // For hidden profiles a local drawable id goes to load instead of the avatar URL
            // string, so the real photo is never requested.
            val url = if (entity.userData.isHideProfile) com.ralrofen.common.R.drawable.hidden_circle else entity.userData.avatar
            ivAvatar.load(
                url,
                "option_circle",
                isBlur = false,
                placeholder = com.ralrofen.common.R.drawable.default_avatar,
                error = com.ralrofen.common.R.drawable.default_avatar,
                isCircle = true
            )
            // The hidden flag is passed along so the profile screen can treat the owner the same
            // way.
            ivAvatar.click {
                goProfile(
                    pageFrom = "PAGE_FROM_SHOW_OFF_YOUR_PICS",
                    userId = entity.userData.userId,
                    isHidden = entity.userData.isHideProfile,
                    context = this
                )
            }
            // These badges are always hidden on this screen, whatever the user data holds.
            ivPremium.visible(false)
            tvVerifyMultimillionaire.visible(false)
            ivVerify.visible(false)
            // For example, age 30, gender "Man" and a dotted address give "30, Man, " followed by
            // the address. The text is built even when the view is hidden.
            tvLocation.visible(!entity.userData.isHideProfile)
            tvLocation.text = buildInfo(entity) + entity.userData.location.toDotAddress()
            if (!TextUtils.isEmpty(entity.about)) {
                tvContent.visible()
                tvContent.text = entity.about
            } else {
                tvContent.gone()
            }
            if (!TextUtils.isEmpty(entity.brand)) {
                tvBrandContent.visible()
                tvBrandContent.text = "Brand: ${entity.brand}"
            } else {
                tvBrandContent.gone()
            }
            // radius 0 draws the picture with square corners.
            ivPicture.load(entity.url, "option_normal", radius = 0)
            ivPicture.click {
                // The browser gets a one-photo list at index 0 in preview mode. It carries the
                // owner's id so the report option there knows who to report.
                val photo = PhotoEntity(url = entity.url).apply {
                    attachId = entity.attachId
                    userId = entity.userData.userId
                }
                val photoList = arrayListOf(photo)
                val user = UserEntity(userId = entity.userData.userId)
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(photoList))
                    withInt("index", 0)
                    withString("user_entity", JsonUtil.toJson(user))
                    withBoolean("is_preview", true)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)
                }
            }
            // Only counts above 1 use the plural resource, so 0 and 1 share the singular one. At 0
            // the title is hidden anyway.
            commentTitle.text = if (entity.commentCnt > 1) {
                string(R.string.label_std_details_comments_num, entity.commentCnt.toString())
            } else {
                string(R.string.label_std_details_comment_num, entity.commentCnt.toString())
            }
            if (entity.commentCnt > 0) {
                commentTitle.visible()
            } else {
                commentTitle.gone()
            }
            etComment.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    // Post is enabled only when the trimmed text is non-empty. For example, "  "
                    // keeps it disabled and grey. Clearing the field after a successful post runs
                    // this again and disables it.
                    override fun afterTextChanged(s: Editable?) {
                        val input = s?.toString()?.trim()
                        if (TextUtils.isEmpty(input)) {
                            tvPost.isEnabled = false
                            tvPost.setTextColor(
                                color(this@ShowOffYourPicsDetailActivity, com.ralrofen.libs.R.color.color_999999)
                            )
                        } else {
                            tvPost.isEnabled = true
                            tvPost.setTextColor(
                                color(this@ShowOffYourPicsDetailActivity, com.ralrofen.libs.R.color.text_theme)
                            )
                        }
                    }
                },
            )
            // This icon stays hidden. The toolbar's right icon opens the same block/report dialog.
            ivMore.visible(false)
            ivMore.click {
                showBottomDialog(entity)
            }
            // Order matters. initCommentList must create commentsAdapter before getCommentById
            // adds results to it.
            initListener()
            initLikeBtn()
            initCommentList()
            getCommentById()
        }
        // Built after the entity is read, because the right icon's visibility depends on
        // detailItem.
        initToolBar()
        // Paired with the unregister in finish.
        EventBusHelper.register(this)
    }

    private fun initToolBar() {
        // The toolbar back icon goes through the same draft check as the system back button.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center("", com.ralrofen.common.R.color.text_theme).run {
            setAllCaps(true)
            setText(com.ralrofen.common.R.string.details_upper)
            // Tapping the title scrolls the page back to the top.
            click {
                nsvRoot.scrollTo(0, 0)
            }
        }
        toolbar.right(com.ralrofen.common.R.drawable.icon_more).run {
            // The more icon shows only when the post owner's id differs from the current user's,
            // so owners cannot block or report themselves here.
            visible(detailItem?.userData?.userId != UserManager.getInstance().user?.userId)
            click {
                detailItem?.let { item ->
                    showBottomDialog(item)
                }
            }
        }
    }

    /**
     * Offers block and report for the post owner. Both lead to the helpers below.
     */
    private fun showBottomDialog(item: ShowOffPicsEntity) {
        MoreDialog.Builder(this)
            .addBlockItem {
                block(item)
            }
            .addReportItem {
                report(item)
            }.cancelButton().build().show()
    }

    /**
     * The dialog supplies the chosen block type as it. On success UpdateUserStateEvent is posted.
     * onUpdateUserStateEvent then sees the post owner's id and closes this screen.
     */
    private fun block(item: ShowOffPicsEntity) {
        BlockUserDialog(
            this,
            blockTypeAction = {
                ApiService.api.blockUser(item.userData.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            {
                                EventBusHelper.post(UpdateUserStateEvent(userId = item.userData.userId, isBlocked = 1))
                            },
                            {
                                ToastUtils.textToast(it.message)
                            },
                        ),
                    )
            },
            reportAction = {
                report(item)
            },
        ).show()
    }

    /**
     * Opens the feedback page with only the post owner's id. The photo itself is not passed.
     */
    private fun report(item: ShowOffPicsEntity) {
        go(
            "/setting/report_feedback",
            this,
            param = {
                withString("user_id", item.userData.userId)
            },
        )
    }

    /**
     * Redraws both vote controls from detailItem. A count of 0 or less shows as empty text rather
     * than "0".
     */
    internal fun initLikeBtn() {
        detailItem?.run {
            ivUpVote.setSelected(this.liked == 1)
            tvMatch.text = if (this.likeCnt > 0) {
                "${likeCnt}"
            } else {
                ""
            }
            ivUnVote.setSelected(this.downLiked == 1)
            tvUnmatch.text = if (this.downVoteCnt > 0) {
                "${downVoteCnt}"
            } else {
                ""
            }
        }
    }

    /**
     * The up-vote is applied locally first. liked and likeCnt change and the buttons redraw before
     * the request, so the tap shows at once. An up-vote also drops an existing down-vote. On error
     * the local changes are reversed and the buttons redraw.
     */
    internal fun onLikeBtnClick() {
        detailItem?.apply {
            // optType is read from the state before any local change. clearedDownVote records
            // whether this tap removed a down-vote, so the error path can put it back.
            var optType = if (this.liked == 0) "upVote" else "cancel"
            val clearedDownVote = optType == "upVote" && this.downLiked == 1
            // Worked example: liked 0, likeCnt 4, downLiked 1, downVoteCnt 2 become liked 1,
            // likeCnt 5, downLiked 0, downVoteCnt 1. A failed request restores 4 and 2.
            if (optType == "upVote") {
                liked = 1
                likeCnt += 1
                if (this.downLiked == 1) {
                    downLiked = 0
                    downVoteCnt -= 1
                }
            } else {
                liked = 0
                likeCnt -= 1
            }

            initLikeBtn()
            // No loading overlay is added to this request. The finish callback's dismissLoading
            // runs either way.
            ApiService.api.likeUserPhoto(this.userData.userId, this.attachId, optType)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        this@ShowOffYourPicsDetailActivity,
                        {
                            // Posts the already-updated entity so other screens can copy its vote
                            // state.
                            EventBusHelper.post(ShowOffYourStatusChangeEvent(this))
                        },
                        error = {
                            if (optType == "upVote") {
                                liked = 0
                                likeCnt -= 1
                                if (clearedDownVote) {
                                    downLiked = 1
                                    downVoteCnt += 1
                                }
                            } else {
                                liked = 1
                                likeCnt += 1
                            }
                            initLikeBtn()
                            ToastUtils.textToast(it.message)
                        },
                        finish = {
                            dismissLoading()
                        },
                    ),
                )
        }
    }

    /**
     * Unlike up-votes, down-votes change nothing locally until the server succeeds, and they show
     * a loading overlay meanwhile. A successful down-vote also drops an existing up-vote. For
     * example, liked 1, likeCnt 5, downVoteCnt 0 become liked 0, likeCnt 4, downLiked 1,
     * downVoteCnt 1.
     */
    internal fun onDisLikeBtnClick() {
        detailItem?.apply {
            var optType = if (this.downLiked == 0) "downVote" else "cancel"
            ApiService.api.likeUserPhoto(this.userData.userId, this.attachId, optType)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this@ShowOffYourPicsDetailActivity,
                        {
                            if (optType == "downVote") {
                                downLiked = 1
                                downVoteCnt += 1
                                if (liked == 1) {
                                    liked = 0
                                    likeCnt -= 1
                                }
                            } else {
                                downLiked = 0
                                downVoteCnt -= 1
                            }
                            initLikeBtn()
                            EventBusHelper.post(ShowOffYourStatusChangeEvent(this))
                        },
                        {
                            ToastUtils.textToast(it.message)
                        },
                        {
                            dismissLoading()
                        },
                    ),
                )
        }
    }

    private fun initListener() {
        // The untrimmed text is sent. The request runs inside needVerify's block.
        findViewById<View>(R.id.tv_post).click {
            needVerify(this) {
                requestPost(etComment.text.toString())
            }
        }
        // Shrinks the count text for large font scales so the rendered size stays near 15. For
        // example, scale 1.5 gives 10, and any scale of 1 or less keeps 15.
        tvMatch.textSize =
            if (UserManager.getInstance().userSetFontScale > 1) 15 / UserManager.getInstance().userSetFontScale else 15f
        ivUpVote.click {
            // A tap on an already-liked picture does nothing, so this button only adds up-votes.
            if (detailItem?.liked == 1) {
                return@click
            }
            needVerify(this) {
                onLikeBtnClick()
            }
        }
        ivUnVote.click {
            needVerify(this) {
                onDisLikeBtnClick()
            }
        }
        // The down-vote controls are hidden, although their click handler is set above.
        ivUnVote.gone()
        tvUnmatch.gone()
    }

    /**
     * Assumes detailItem is non-null. Every caller runs inside a detailItem block. It applies the
     * same singular/plural rule and hides the title at 0.
     */
    private fun updateCommentCounter() {
        detailItem!!.apply {
            commentTitle.text = if (commentCnt > 1) {
                string(R.string.label_std_details_comments_num, detailItem!!.commentCnt.toString())
            } else {
                string(R.string.label_std_details_comment_num, detailItem!!.commentCnt.toString())
            }
            commentTitle.visible(commentCnt > 0)
        }
    }

    internal fun requestPost(comment: String) {
        detailItem?.apply {
            // The owner id string is converted to Int for this API. A non-numeric id throws
            // NumberFormatException.
            ApiService.api.addProfilePhotoComment(userData.userId.toInt(), attachId, comment)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this@ShowOffYourPicsDetailActivity,
                        { entity ->
                            UserManager.getInstance().user?.run {
                                // The returned comment is filled with the current user's id,
                                // avatar and name plus the posted text, so the new row can render
                                // at the top right away.
                                entity.userId = userId
                                entity.avatar = avatar
                                entity.username = username
                                entity.commentContent = comment
                            }
                            // Clearing the field fires the TextWatcher, which disables Post again.
                            etComment.setText("")
                            commentsAdapter.addData(0, entity)
                            detailItem?.let { item ->
                                item.comments = commentsAdapter.data
                                item.commentCnt++
                                updateCommentCounter()
                                EventBusHelper.post(ShowOffYourStatusChangeEvent(item))
                            }
                            refreshLayout.autoRefresh()
                        },
                        {
                            ToastUtils.textToast(it.message)
                        },
                        {
                            dismissLoading()
                        },
                    ),
                )
        }
    }

    private fun initCommentList() {
        val refreshHeader = BaseListRefreshHeader(this@ShowOffYourPicsDetailActivity)
        val refreshFooter = BaseListRefreshFooter(this@ShowOffYourPicsDetailActivity)

        // Any pending refresh is finished before the header and footer are replaced.
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        refreshLayout.setRefreshHeader(refreshHeader)
        refreshLayout.setRefreshFooter(refreshFooter)
        // Pull-to-refresh is off. New pages only come from load-more, which increments pageNum
        // first.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            pageNum++
            getCommentById()
        }

        // The adapter gets the post owner's id as an Int, or 0 if missing, and five callbacks.
        // Each callback takes an adapter position.
        commentsAdapter = ShowOffYourPicsCommentAdapter(
            detailItem?.userData?.userId?.toInt() ?: 0,
            blockUser,
            reportUser,
            unblockUser,
            hideComment,
            unHideComment,
        )
        commentsAdapter.addChildClickViewIds(R.id.iv_delete)
        // The delete icon opens a one-item menu. The position captured at click time is later used
        // both to look up the commentId and to remove the row.
        commentsAdapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_delete) {
                MoreDialog.Builder(this)
                    .addItem(
                        MoreDialog.Item(
                            com.ralrofen.common.R.drawable.ic_delete,
                            "DELETE",
                        ) to {
                            deleteProfileComment(commentsAdapter.data[position].commentId, position)
                        },
                    ).cancelButton().build().show()
            }
        }
        recyclerComments.adapter = commentsAdapter
        recyclerComments.layoutManager = LinearLayoutManager(this@ShowOffYourPicsDetailActivity)
        // Any earlier empty view is removed before the inflated one is set, so the list shows it
        // when no comments are loaded.
        commentsAdapter.removeEmptyView()
        commentsAdapter.setEmptyView(getCommentsEmptyView())
    }

    private fun getCommentsEmptyView(): View {
        return UIHelper.inflate(this, R.layout.layout_show_pics_comment_empty_view)
    }

    /**
     * Asks for confirmation. Only the positive button goes on to the server delete.
     */
    internal fun deleteProfileComment(commentId: String, position: Int) {
        CustomAlertDialog(
            this@ShowOffYourPicsDetailActivity,
            message = getString(com.ralrofen.common.R.string.delete_profile_comments_tips),
            negative = getString(com.ralrofen.libs.R.string.label_CANCEL),
            positive = getString(com.ralrofen.common.R.string.label_YES),
            positiveAction = {
                delete(commentId, position)
            },
        ).show()
    }

    private fun delete(
        commentId: String,
        position: Int,
    ) {
        ApiService.api.deleteProfilePhotoComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this@ShowOffYourPicsDetailActivity,
                    {
                        // The row is removed at the stored position after the server confirms. If
                        // that empties the list, a refresh is requested.
                        commentsAdapter.removeAt(position)
                        if (commentsAdapter.data.isEmpty()) {
                            refreshLayout.autoRefresh()
                        }
                        detailItem?.run {
                            // The entity's comments again point at the adapter list. The count
                            // drops by one before the title is redrawn and the change is
                            // broadcast.
                            comments = commentsAdapter.data
                            commentCnt--
                            updateCommentCounter()
                            EventBusHelper.post(ShowOffYourStatusChangeEvent(this))
                        }
                    },
                    {
                        ToastUtils.textToast(it.message)
                    },
                ),
            )
    }

    /**
     * status 1 hides and 0 unhides. The row's hiddenByPid changes, and the row redraws, only when
     * the server returns a true result.
     */
    private fun hideProfilePhotoComment(position: Int, status: Int) {
        val item = commentsAdapter.data[position]
        ApiService.api.hideProfilePhotoComment(item.commentId, status)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(this, {
                    if (it.result) {
                        val commentItem = commentsAdapter.data[position]
                        commentItem.hiddenByPid = status
                        commentsAdapter.notifyItemChanged(position)
                    }
                }, {
                    ToastUtils.textToast(it.message)
                }),
            )
    }

    /**
     * These lambdas are handed to the adapter and called with a row position. They index
     * commentsAdapter.data directly.
     */
    private val hideComment: (Int) -> Unit = {
        hideProfilePhotoComment(it, 1)
    }

    private val unHideComment: (Int) -> Unit = {
        hideProfilePhotoComment(it, 0)
    }

    /**
     * Blocks a comment's author rather than the post owner. The success event reaches
     * onUpdateUserStateEvent, which removes every comment by that author here.
     */
    private val blockUser: (Int) -> Unit = {
        val item = commentsAdapter.data[it]
        BlockUserDialog(
            this,
            blockTypeAction = {
                ApiService.api.blockUser(item.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(this, {
                            EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
                        }, {
                            ToastUtils.textToast(it.message)
                        }),
                    )
            },
            reportAction = {
                go(
                    "/setting/report_feedback",
                    param = {
                        withString("user_id", item.userId)
                    },
                )
            },
        ).show()
    }

    /**
     * Reports a comment's author by user id, using the same feedback route as the post owner.
     */
    private val reportUser: (Int) -> Unit = {
        val item = commentsAdapter.data[it]
        go(
            "/setting/report_feedback",
            param = {
                withString("user_id", item.userId)
            },
        )
    }

    /**
     * The unblock event carries isBlocked 0, which onUpdateUserStateEvent ignores. The row is
     * redrawn here instead.
     */
    private val unblockUser: (Int) -> Unit = { position ->
        val item = commentsAdapter.data[position]
        ApiService.api.unblockUser(item.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(this, {
                    EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 0))
                    commentsAdapter.notifyItemChanged(position)
                }, {
                    ToastUtils.textToast(it.message)
                }),
            )
    }

    /**
     * Appends each page's results to the adapter, so pages stack in request order. The retry view
     * re-requests the current pageNum. Every outcome stops the load-more footer.
     */
    private fun getCommentById() {
        detailItem?.apply {
            if (pageNum == 1) {
                dataLoading.showLoading()
            }
            ApiService.api.getProfilePhotoComments(userData.userId.toInt(), this.attachId, pageNum)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        this@ShowOffYourPicsDetailActivity,
                        { result ->
                            commentsAdapter.addData(result)
                            dataLoading.showContentView()
                        },
                        {
                            dataLoading.showErrorView(
                                string(com.ralrofen.common.R.string.cant_connect),
                                string(com.ralrofen.common.R.string.tap_to_retry),
                            )
                            dataLoading.setErrorClickListener {
                                getCommentById()
                            }
                        },
                        {
                            refreshLayout.finishLoadMore()
                        },
                    ),
                )
        }
    }

    /**
     * If the post owner is blocked, the screen closes. Otherwise the count is lowered before the
     * rows are removed, because it is derived from them. For example, commentCnt 7 with 2 comments
     * from the blocked user becomes 5.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (detailItem?.userData?.userId == event.userId) {
                finish()
            } else {
                detailItem?.commentCnt = (detailItem?.commentCnt ?: 0) - commentsAdapter.data.count{it.userId == event.userId}
                updateCommentCounter()
                commentsAdapter.data.removeAll { it.userId == event.userId }
                commentsAdapter.notifyDataSetChanged()
                if (commentsAdapter.data.isEmpty()) {
                    refreshLayout.autoRefresh()
                }
            }
        }
    }

    /**
     * 点赞
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        // Applies a like made elsewhere without checking the current state, so liked becomes 1 and
        // the count grows by one each time.
        detailItem?.let {
            it.liked = 1
            it.likeCnt = it.likeCnt + 1
            initLikeBtn()
        }
    }

    /**
     * 取消点赞
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelLikeUserPhotoEvent) {
        // Likewise removes a like unconditionally, lowering the count by one.
        detailItem?.let {
            it.liked = 0
            it.likeCnt = it.likeCnt - 1
            initLikeBtn()
        }
    }

    /**
     * Replaces the whole list and the count with the values carried by the event, rather than
     * merging them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowOffYourStatusForProfileChangeEvent) {
        detailItem?.let {
            it.commentCnt = event.commentCnt
            it.comments = event.comments
            commentsAdapter.setList(it.comments)
            updateCommentCounter()
        }
    }

    /**
     * System back goes through the same unsent-draft check as the toolbar icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * Unregistering here, rather than in a lifecycle callback, ties the EventBus subscription to
     * every path that calls finish.
     */
    override fun finish() {
        EventBusHelper.unregister(this)
        super.finish()
    }

    private fun showBackDialog() {
        // A non-blank draft asks for confirmation first. The dialog's callback is what calls
        // finish.
        if (etComment.text.toString().trim().length > 0) {
            CustomAlertDialog.getCommentTipsDialog(this) {
                finish()
            }.show()
        } else {
            finish()
        }
    }

    /**
     * Each touch is first handed to hideInputWhenTouchOtherView together with the comment box and
     * Post button. It is then dispatched normally, so this override never consumes events.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(this, ev, mutableListOf(etComment, tvPost))
        return super.dispatchTouchEvent(ev)
    }
}
