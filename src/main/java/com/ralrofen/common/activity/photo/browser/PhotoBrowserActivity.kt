/*
 * Shows a user's photos in a swipeable full-screen pager and lets the viewer like, comment on,
 * report or block from it, with extra paths for requesting a private album or asking the owner to
 * post photos. initView reads everything from intent extras and builds PhotoBrowserAdapter. It
 * also wires a page callback that redraws the counter, lock icon, bar backgrounds, caption and
 * like/comment row for the selected PhotoEntity. Likes and block state are changed locally and
 * broadcast on EventBus, and the @Subscribe handlers take the same kinds of change in from other
 * screens, so userEntity and the adapter's list are shared mutable state. Network calls run
 * through RxUtil.ioMain with HttpResultSubscriber, and on close the current page is reported back
 * to the opener as events.
 */
package com.ralrofen.common.activity.photo.browser

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.WindowCompat
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.MsgImageReportDialog
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.CommentPhotoEvent
import com.ralrofen.common.event.DeleteProfilePhotoCommentEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.event.PhotoBrowserEvent
import com.ralrofen.common.event.PhotoBrowserRemindEvent
import com.ralrofen.common.event.PhotosNumberEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.reflect.Type

/**
 * Opened through ARouter by this path; callers pass the photos and user entity as JSON strings
 * plus the string and boolean extras read in initView.
 */
@Route(path = "/common/photoBrowser")
class PhotoBrowserActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_photo_browser

    private val viewPager: ViewPager2 by bind(R.id.vp2)

    private val llTopNum: LinearLayout by bind(R.id.ll_top_num)
    private val ibClose: ThemeImageView by bind(R.id.ib_close)
    private val ivReport: View by bind(R.id.iv_report)
    private val tvCount: TextView by bind(R.id.tv_count)
    private val ivPrivateLock: ImageView by bind(R.id.iv_private_lock)
    private val clTop: ConstraintLayout by bind(R.id.clTop)
    private val clBottom: ConstraintLayout by bind(R.id.clBottom)

    private val tvCaption: TextView by bind(R.id.tv_caption)
    private val gCommentViews: Group by bind(R.id.gCommentViews)
    private val ivHeart: ImageView by bind(R.id.iv_heart)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val ivComment: ImageView by bind(R.id.iv_comment)
    private val tvCommentCount: TextView by bind(R.id.tv_comment_count)

    /**
     * Created in initView only after the user entity check passes, so any code that can run
     * earlier, such as the EventBus handlers, must check isInitialized first.
     */
    private lateinit var adapter: PhotoBrowserAdapter

    /**
     * Start page after clamping to the photo count; finish compares it with the current page to
     * decide whether PhotosNumberEvent is sent.
     */
    private var index = 0

    /**
     * Holds the last type-1004 result applied by changeStatusColor, so it can skip work when
     * consecutive pages give the same result.
     */
    private var lastStatusColorDark = false

    private var userEntity: UserEntity? = null
    /**
     * attachId of the page last passed to showIvReportIcon.
     */
    private var browseId: String? = null
    private var isShowReport = true
    private var isShowBlock = true
    private var from = ""
    private var userId = ""
    private var cotentID = ""
    private var companionId = ""

    /**
     * True only when OPEN_FROM is "OPEN_FROM_chat"; it routes reporting to the chat image dialog
     * and changes which photos show the report icon.
     */
    private var isReportChatImage = false
    private var isCanComment = false
    private var isToBackComment = false
    private var isAnonymous = false
    private var isCustomSticker = false
    private var isShowTopNum = true

    /**
     * When true, a successful block closes the browser.
     */
    private var blockFinishPage: Boolean = false

    /**
     * Number of entries whose type is 1001, 1002, 1003, 1007 or 1008; it is the denominator of the
     * page counter text.
     */
    private var truePhotoCount = 0

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Registering before the layout exists means events can arrive before initView has created
        // the adapter.
        EventBusHelper.register(this)
    }

    override fun initView() {
        // Transparent bars with dark icons; the two padding calls below keep the top and bottom
        // bars clear of the system bar insets.
        UltimateBarX.with(this).transparent().light(false).apply {
            applyStatusBar()
            applyNavigationBar()
        }
        clTop.fixInsetsByPadding(WindowInsetsEdge.HEADER)
        clBottom.fixInsetsByPadding(WindowInsetsEdge.CONTENT)
        // Photos arrive as a JSON array string; if this yields an empty list, the list is filled
        // from the user entity further down.
        val photosJson = intent.getStringExtra("photos") ?: "{}"
        val type: Type = object : TypeToken<List<PhotoEntity>>() {}.type
        var photoList: List<PhotoEntity> = JsonUtil.fromJson(photosJson, type)
        val uAuser = intent.getStringExtra("user_entity") ?: "{}"
        userEntity =
            if (uAuser == "{}") null else JsonUtil.fromJson(uAuser, UserEntity::class.java)
        userId = intent.getStringExtra("PARAM_USER_ID") ?: ""
        // The PARAM_USER_ID extra wins over the entity's id when both are present.
        val uId = if (userId.isNotEmpty()) userId else userEntity?.userId
        // 非本人照片禁止截屏
        if (uId != UserManager.getInstance().user?.userId) {
            // The secure flag stops the window content from being captured; it is set before the
            // null-entity check, so it applies even if the activity closes at once.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        cotentID = intent.getStringExtra("content_id") ?: ""
        // Nothing below can work without a user entity, so the activity closes before any view
        // gets data.
        if (userEntity == null) {
            finish()
            return
        }

        blockFinishPage = intent.getBooleanExtra("IS_BLOCK_FINISH_PAGE", false)
        isCustomSticker = intent.getBooleanExtra("IS_CHAT_CUSTOM_STICKER", false)
        // UserHelper.getShowPhotos is used only when the extra gave no photos.
        if (photoList.isEmpty()) {
            photoList = UserHelper.getShowPhotos(userEntity!!)
        }
        isShowReport = intent.getBooleanExtra("IS_SHOW_REPORT", true)
        isShowBlock = intent.getBooleanExtra("IS_SHOW_BLOCK", true)

        from = intent.getStringExtra("OPEN_FROM") ?: ""
        companionId = intent.getStringExtra("companionId") ?: ""
        // 判断是否来自聊天
        isReportChatImage = from == "OPEN_FROM_chat"
        isCanComment = intent.getBooleanExtra("IS_CAN_COMMENT", false)
        isToBackComment = intent.getBooleanExtra("IS_TO_BACK_COMMENT", false)
        isAnonymous = intent.getBooleanExtra("is_anonymous", false)
        isShowTopNum = intent.getBooleanExtra("is_show_top_num", true)


        //profile 打开时只统计有 attachId 的照片
        val photoCount = if (from == "open_form_profile") {
            photoList.filter {
                it.attachId.isNotEmpty()
            }.size
        } else {
            photoList.size
        }
        llTopNum.visible(isShowTopNum && photoCount > 1)

        //限制 index 在照片数范围内
        index = intent.getIntExtra("index", 0).let {
            if (it < 0) {
                0
            } else {
                if (it <= photoCount - 1) it
                else photoCount - 1
            }
        }

        // Callbacks from the pages: private album taps go to requestPrivateAlbumAccess. Add-photo
        // taps show the upload tip when the viewer has no photos, and otherwise run the invite
        // request after verification. Hidden pictures open the upgrade screen.
        adapter = PhotoBrowserAdapter(
            from,
            onFinishBlock = { finish() },
            isCustomSticker = isCustomSticker,
            requestPrivateAlbumAccess = {
                requestPrivateAlbumAccess()
            }, onAddPhotoAction = {
                if (UserManager.getInstance().user?.photos.isNullOrEmpty()) {
                    showUploadYourBestPhotoTip()
                } else {
                    needVerify { inviteUserPostPhotoRequest() }
                }
            }, onHiddenPic = {
                goUpgrade(openFrom = "Userprofile_Interest")
            },
            activity = this, userEntity = userEntity
        )

        adapter.setList(photoList)
        // Example: entry types 1001, 1004, 1002 and 1008 give truePhotoCount 3.
        truePhotoCount = 0
        photoList.forEach {
            if (it.type == 1002 || it.type == 1001
                || it.type == 1003 || it.type == 1007 || it.type == 1008
            )
                truePhotoCount++
        }
        // Runs before the adapter is attached; it reads only adapter.data, which setList has
        // already filled.
        showIvReportIcon(index)
        viewPager.adapter = adapter
        if (photoCount > index) {
            // Jumps straight to the start page without a smooth scroll; the guard skips it when
            // photoCount is not above index.
            viewPager.setCurrentItem(index, false)
        }
        // On each page change the counter and bar backgrounds are redrawn first; changeStatusColor
        // runs last, so its status bar setting is applied after the UltimateBarX call made inside
        // setPositionText.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                setPositionText(position)
                showIvReportIcon(position)
                photoCaption(photoList[position])
                photoComment(photoList[position])
                changeStatusColor(position)
            }
        })

        if (photoList.isNotEmpty()) {
            // Draws the first page's counter, caption and like row directly instead of relying on
            // the callback.
            setPositionText(viewPager.currentItem)
            photoCaption(photoList[viewPager.currentItem])
            photoComment(photoList[viewPager.currentItem])
        }

        ibClose.click {
            finish()
        }
        // Like toggle after verification. A liked photo is unliked only when isCanComment is false
        // and the viewer owns the profile; otherwise the tap does nothing. An unliked photo is
        // liked unless checkHidden stops it. Counts and the heart change before the request, and
        // likePhoto undoes them on failure.
        ivHeart.click {
            needVerify {
                val itemPhoto = photoList[viewPager.currentItem]
                if (itemPhoto.liked == 1) {
                    if (isCanComment) return@needVerify
                    if (UserManager.getInstance().user?.userId == userEntity?.userId) {
                        if (checkHidden()) {
                            return@needVerify
                        }
                        itemPhoto.liked = 0
                        itemPhoto.likeCnt = itemPhoto.likeCnt - 1
                        photoComment(itemPhoto)
                        likePhoto(itemPhoto, LIKE_PHOTO_TYPE_CANCEL)
                    }
                } else {
                    if (checkHidden()) {
                        return@needVerify
                    }
                    itemPhoto.liked = 1
                    itemPhoto.likeCnt = itemPhoto.likeCnt + 1
                    photoComment(itemPhoto)
                    likePhoto(itemPhoto, LIKE_PHOTO_TYPE_LIKED)
                }
            }
        }

        ivComment.click {
            // With isToBackComment the browser closes and the previous screen gets
            // CommentPhotoEvent for this photo; otherwise the comment screen opens with the photo
            // and user passed as JSON.
            if (isToBackComment) {
                finish()
                EventBusHelper.post(CommentPhotoEvent(photoList[viewPager.currentItem].attachId))
            } else {
                go("/user/photoComment") {
                    withInt("key_profile_id", userEntity?.userId?.toInt() ?: 0)
                    withString("key_attach_id", photoList[viewPager.currentItem].attachId)
                    withString("key_photo", JsonUtil.toJson(photoList[viewPager.currentItem]))
                    withString("user_entity", JsonUtil.toJson(userEntity))
                }
            }
        }

    }

    /**
     * Example: moving from a 1001 page to a 1004 page sets lightTheme true, tints the close icon
     * with text_theme and turns on light status bars; moving on to another 1004 page returns
     * early.
     */
    private fun changeStatusColor(position: Int) {
        val lightTheme = adapter.data[position].type == 1004
        if (lightTheme == lastStatusColorDark) {
            return
        }
        if (lightTheme) {
            ibClose.setFixedColor(this.color(R.color.text_theme))
            WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars =
                true
        } else {
            ibClose.setFixedColor(this.color(R.color.white))
            WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars =
                false
        }
        lastStatusColorDark = lightTheme
    }

    private fun unHide(showLoading: Boolean = false, successFun: (() -> Unit)? = null) {
        // The confirm dialog calls unHideProfile only from its right-hand action; successFun runs
        // only after the server accepts the change.
        CustomAlertDialog.getDealBySelfHiddenProfileDialog(
            this@PhotoBrowserActivity,
            rightFun = {
                unHideProfile(this@PhotoBrowserActivity, showLoading, successFun)
            }).show()
    }

    private fun unHideProfile(
        owner: LifecycleOwner,
        showLoading: Boolean = false,
        successFun: (() -> Unit)? = null
    ) {
        if (showLoading) {
            showLoading()
        }
        // Needs a logged-in user. If hiddenGender is above 0, "hidden_gender" is cleared and the
        // local hiddenGender is reset. Otherwise "hidden_all" is cleared and the local hidden flag
        // is reset.
        val hiddenGender = UserManager.getInstance().user!!.hiddenGender
        val settingName = if (hiddenGender > 0) "hidden_gender" else "hidden_all"
        ApiService.api.setProfilePrivacy(settingName, setting = 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                if (showLoading) dismissLoading()
                if (hiddenGender > 0) {
                    UserManager.getInstance().user!!.hiddenGender = 0
                } else {
                    UserManager.getInstance().user!!.hidden = 0
                }
                // Broadcasts the viewer's own id so other screens reload its state.
                EventBusHelper.post(UpdateUserStateEvent(UserManager.getInstance().user?.userId ?: ""))
                successFun?.invoke()
            }, {
                if (showLoading) dismissLoading()
            }))
    }

    private fun likePhoto(itemPhoto: PhotoEntity, type: String) {
        // Called after the heart and count have already changed; the profile owner's id is
        // preferred over the photo's own userId as the target.
        val targetId: String = userEntity?.userId ?: itemPhoto.userId
        ApiService.api.likeUserPhoto(
            targetId,
            itemPhoto.attachId,
            type
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Events go out only when a user entity exists; the LikeUserPhotoEvent also
                // reaches onEvent below, where liked is already 1, so the count is not raised
                // twice.
                userEntity?.let {
                    if (type == LIKE_PHOTO_TYPE_LIKED) {
                        EventBusHelper.post(LikeUserPhotoEvent(it, itemPhoto.attachId))
                    } else {
                        EventBusHelper.post(CancelLikeUserPhotoEvent(it, itemPhoto.attachId))
                    }
                }
            }, {
                // 请求失败时恢复点赞状态
                if (type == LIKE_PHOTO_TYPE_LIKED) {
                    // Example: likeCnt 5 becomes 6 on tap; a failed like request sets it back to 5
                    // with liked 0.
                    itemPhoto.liked = 0
                    itemPhoto.likeCnt = itemPhoto.likeCnt - 1
                } else {
                    itemPhoto.liked = 1
                    itemPhoto.likeCnt = itemPhoto.likeCnt + 1
                }
                photoComment(itemPhoto)
            }
            ))
    }

    /**
     * Applies a like made elsewhere only when the current page shows the same attachId and is not
     * yet liked; other pages are left as they are. The adapter check covers events that arrive
     * before initView has run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        val photoList = if (::adapter.isInitialized) adapter.data.takeIf { it.isNotEmpty() } else null
        if (photoList != null && photoList[viewPager.currentItem].attachId == event.attachId && photoList[viewPager.currentItem].liked != 1) {
            photoList[viewPager.currentItem].likeCnt = photoList[viewPager.currentItem].likeCnt + 1
            photoList[viewPager.currentItem].liked = 1
            ivHeart.isSelected = true
            tvLikeCount.text = photoList[viewPager.currentItem].likeCnt.toString()
            tvLikeCount.visible()
        }

    }

    /**
     * The like/comment row shows only for types 1001, 1002, 1003 and 1007, when commenting is
     * allowed and the owner is not blocked. For 1002 it also needs privateAlbumStatus 1 or the
     * viewer being the owner. A zero count is made invisible rather than gone, so the layout keeps
     * its space.
     */
    private fun photoComment(photoEntity: PhotoEntity) {
        if (photoEntity.type == 1002 || photoEntity.type == 1001 || photoEntity.type == 1003 || photoEntity.type == 1007) {

            if (isCanComment && userEntity?.isBlocked != true) {
                if (photoEntity.type == 1002) {
                    if (userEntity?.privateAlbumStatus != 1 && userEntity?.userId != UserManager.getInstance().user?.userId) {
                        gCommentViews.gone()
                        return
                    }
                }
                gCommentViews.visible()
                if (photoEntity.likeCnt > 0) {
                    tvLikeCount.text = photoEntity.likeCnt.toString()
                    tvLikeCount.visible()
                } else {
                    tvLikeCount.invisible()
                }
                if (photoEntity.commentCnt > 0) {
                    tvCommentCount.text = photoEntity.commentCnt.toString()
                    tvCommentCount.visible()
                } else {
                    tvCommentCount.invisible()
                }
                ivHeart.isSelected = photoEntity.liked == 1
                return
            }
        }
        gCommentViews.gone()
    }

    /**
     * Caption shows only for the four photo types and only when not blocked; the text is set even
     * when hidden, with runs of blanks collapsed by replaceBlankLeaveOne.
     */
    private fun photoCaption(photo: PhotoEntity) {
        if (photo.type == 1007 || photo.type == 1003 || photo.type == 1001 || photo.type == 1002) {
            tvCaption.visible(photo.about.isNotEmpty() && userEntity?.isBlocked != true)
            tvCaption.text = photo.about.replaceBlankLeaveOne(" ")
        } else {
            tvCaption.gone()
        }
    }

    /**
     * Example: position 2 with truePhotoCount 5 shows "3 / 5"; other types show an empty counter.
     * The position counts every adapter entry, not only the counted types.
     */
    private fun setPositionText(currentPosition: Int) {
        val entity = adapter.data[currentPosition]
        if (entity.type == 1007 || entity.type == 1003 || entity.type == 1001 || entity.type == 1002) {
            tvCount.text = "${currentPosition + 1} / $truePhotoCount"
        } else {
            tvCount.text = ""
        }

        // For type 1002 the open lock shows when privateAlbumStatus is 1 and the viewer is not the
        // owner; the owner and all other cases see the closed lock.
        if (entity.type == 1002) {
            ivPrivateLock.visible()
            if (ivPrivateLock.visibility == View.VISIBLE) {
                if (userEntity != null && userEntity!!.privateAlbumStatus == 1 && userEntity!!.userId != UserManager.getInstance().user?.userId) {
                    ivPrivateLock.setImageResource(R.drawable.icon_profile_private_small_lock_open)
                } else {
                    ivPrivateLock.setImageResource(R.drawable.icon_profile_private_small_lock)
                }
            }
        } else {
            ivPrivateLock.gone()
        }

        // Called on every page change, so bar backgrounds and tints follow the selected entry.
        bindBgColor(entity)

    }

    /**
     * Type 1005 gets a light status bar and text_theme tints, and every other type gets white. The
     * photo types get gradient bar backgrounds, except a 1002 whose image is an Int; that entry
     * and all other types get no background.
     */
    private fun bindBgColor(entity: PhotoEntity) {
        val light = entity.type == 1005
        UltimateBarX.with(this).transparent().light(light).applyStatusBar()
        if (entity.type == 1002 || entity.type == 1001 || entity.type == 1007 || entity.type == 1003) {
            if (entity.type == 1002 && entity.image is Int) {
                clTop.background = null
                clBottom.background = null
            } else {
                clTop.setBackgroundResource(R.drawable.bg_browser_top_bar)
                clBottom.setBackgroundResource(R.drawable.bg_browser_photo_bottom_bg)
            }
        } else {
            clTop.background = null
            clBottom.background = null
        }
        if (light) {
            tvCount.setTextColor(this.color(R.color.text_theme))
            ivPrivateLock.imageTintList = ColorStateList.valueOf(this.color(R.color.text_theme))
            ibClose.imageTintList = ColorStateList.valueOf(this.color(R.color.text_theme))
        } else {
            tvCount.setTextColor(this.color(R.color.white))
            ivPrivateLock.imageTintList = ColorStateList.valueOf(this.color(R.color.white))
            ibClose.imageTintList = ColorStateList.valueOf(this.color(R.color.white))
        }
    }

    private fun showIvReportIcon(position: Int) {
        // Ignores positions outside the list. The click listener is replaced on each call, so it
        // always reports the page it was last bound for.
        if (position < 0 || position >= adapter.data.size) return
        val entity = adapter.getItem(position)
        browseId = entity.attachId
        val showReport =
            if (entity.userId.isNotEmpty() && entity.userId != UserManager.getInstance().user?.userId) {
                // Photo belongs to someone else: a chat image with a url is always reportable;
                // otherwise the IS_SHOW_REPORT extra decides.
                if (isReportChatImage && entity.url.isNotEmpty()) true else isShowReport
            } else {
                // 非聊天图片时，他人的普通照片或已有 attachId 的私密照片可举报
                !isReportChatImage && userEntity != null
                        && userEntity?.userId != UserManager.getInstance().user?.userId
                        && (entity.type == 1001 || entity.type == 1003 || entity.type == 1007
                        || (entity.type == 1002 && entity.attachId.isNotEmpty()))
            }
        ivReport.visible(showReport)
        ivReport.click {
            blockOrReport(adapter.getItem(position))
        }
    }

    private fun blockOrReport(item: PhotoEntity) {
        // Own photos never open the menu. The block item appears only when IS_SHOW_BLOCK allows
        // it, and its label follows the current block state.
        if (item.userId.isNotEmpty() && item.userId == UserManager.getInstance().user?.userId) {
            return
        }
        val moreDialog = MoreDialog.Builder(this)
        if (isShowBlock) moreDialog.addItem(
            MoreDialog.Item(
                R.drawable.ic_block,
                if (userEntity?.isBlocked == true) string(R.string.label_unblock) else string(R.string.label_block)
            ) to {
                // When the entity id is empty, "-1" or "999999999", the photo's userId is blocked
                // unless it is empty or "-1", in which case the PARAM_USER_ID extra is used.
                if (TextUtils.isEmpty(userEntity?.userId) || "-1" == userEntity?.userId || "999999999" == userEntity?.userId) {
                    actionBlock(if (item.userId.isNotEmpty() && "-1" != item.userId) item.userId else userId)
                } else {
                    actionBlock(userEntity?.userId ?: "")
                }
            })
        moreDialog.addReportItem {
            actionReport(item)
        }.cancelButton()
        moreDialog.build().show()
    }

    private fun actionBlock(userId: String) {
        // Toggles on the current block state. Unblocking calls the server directly, then redraws
        // the caption and like row because both are hidden while blocked.
        if (userEntity?.isBlocked == true) {
            ApiService.api.unblockUser(userId)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        userEntity?.blocked = 0
                        EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 0))
                        photoCaption(adapter.data[viewPager.currentItem])
                        photoComment(adapter.data[viewPager.currentItem])
                    }
                }, {}))
        } else {
            // Blocking goes through BlockUserDialog, which supplies the reason; its report link
            // opens feedback with type_report "4" for the profile owner.
            BlockUserDialog(this, onConfirm = { reason ->
                ApiService.api.blockUser(userId, reason)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        userEntity?.let { user ->
                            user.blocked = 1
                            EventBusHelper.post(
                                UpdateUserStateEvent(
                                    userId,
                                    isBlocked = user.blocked
                                )
                            )
                        }
                        if (blockFinishPage) {
                            finish()
                        }
                    }, {}))
            }, onReportClick = {
                go("/setting/report_feedback") {
                    withString("user_id", userEntity?.userId)
                    withString("type_report", "4")
                }
            }).show()
        }
    }

    private fun actionReport(item: PhotoEntity) {
        // The local copy lets the nullable field be used without repeated checks. Chat images open
        // the chat report dialog; other photos open feedback type "5" with the attach id, hiding
        // the block option when blocked or anonymous.
        val userEntity = userEntity
        if (userEntity != null) {
            userEntity.userId?.let {
                if (isReportChatImage) {
                    showReportChatImage(item)
                } else {
                    go("/setting/report_feedback", this) {
                        withString("user_id", it)
                        withString("type_report", "5")
                        withString("report_attach_id", item.attachId)
                        withBoolean(
                            "hide_block",
                            userEntity.isBlocked || isAnonymous
                        )

                        // A second withString on the same key replaces the first, so with a
                        // companionId the report is sent as type "11".
                        if (companionId.isNotEmpty()) {
                            withString("type_report", "11")
                            withString("companion_id", companionId)
                        }
                    }
                }
            }
        } else {
            // Without an entity only other users' photos can be reported, and no hide_block value
            // is passed.
            if (item.userId != UserManager.getInstance().user?.userId) {
                go("/setting/report_feedback", this) {
                    withString("user_id", item.userId)
                    withString("type_report", "5")
                    withString("report_attach_id", item.attachId)
                }
            }
        }
    }

    private fun showReportChatImage(item: PhotoEntity) {
        // The dialog returns a reason and text. The report type is "10" for custom stickers and
        // "8" otherwise, and messageId identifies the chat message. The subscriber has no owner
        // and empty callbacks, so the result is not shown.
        MsgImageReportDialog(
            this,
            isCustomSticker
        ) { reason, content ->
            ApiService.api.reportChatImage(
                item.userId,
                reason.toString(),
                content,
                if (isCustomSticker) "10" else "8",
                item.messageId
            )
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(null, {}, {}))
        }.show()
    }


    private fun inviteUserPostPhotoRequest() {
        // Guard order: no entity does nothing, blocked shows the unblock dialog, an earlier
        // request does nothing, and a profile hidden from this user shows the hidden-profile
        // dialog. Only after all of these is the invite sent.
        userEntity ?: return
        if (userEntity!!.isBlocked) {
            unblock()
            return
        }
        if (userEntity?.hasRequestedPhoto == 1) {
            return
        }

        if (UserManager.getInstance().user?.isHideProfileForUser(userEntity!!) == true) {
            CustomAlertDialog.getHiddenProfileDialog(this, this).show()
            return
        }

        ApiService.api.inviteUserPostPhoto(userEntity?.userId.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    userEntity?.hasRequestedPhoto = 1
                    // The adapter keeps its own reference, reassigned before the full refresh so
                    // every page redraws with hasRequestedPhoto set.
                    adapter.userEntity = userEntity
                    adapter.notifyDataSetChanged()
                    EventBusHelper.post(
                        PhotoBrowserRemindEvent(
                            userEntity?.userId ?: "",
                            hasRequestedPhoto = 1
                        )
                    )
                }
            }, {}))
    }

    private fun requestPrivateAlbumAccess() {
        // Order: a blocked owner must be unblocked first, a viewer without photos gets the upload
        // tip, and a hidden viewer is asked to unhide, then verified, then the request is sent.
        if (userEntity?.isBlocked == true) {
            unblock()
        } else if (UserManager.getInstance().user?.photos.isNullOrEmpty()) {
            showUploadYourBestPhotoTip()
        } else {
            if (userEntity != null
                && UserManager.getInstance().user?.isHideProfileForUser(userEntity!!) == true
            ) {
                unHide(true) { needVerify { requestPrivateAlbum() } }
            } else {
                needVerify {
                    requestPrivateAlbum()
                }
            }
        }
    }

    private fun showUploadYourBestPhotoTip() {
        // The right button opens photo management directly on adding a photo.
        CustomAlertDialog(
            this,
            title = string(R.string.label_upload_your_best_photos),
            content = string(R.string.tips_need_upload_photo),
            rightBtnColor = R.color.text_theme,
            rightText = string(R.string.label_Add_Photos),
            rightAction = {
                go("/user/managePhoto") {
                    withBoolean("jump_to_add", true)
                }
            },
        ).show()
    }

    private fun requestPrivateAlbum() {
        // On success privateAlbumStatus becomes 2 and all pages redraw. PhotoBrowserEvent goes out
        // only when the opener was the profile. No error callback is passed.
        if (userEntity?.userId != null) {
            val userId = userEntity?.userId!!
            ApiService.api.actionPrivateAlbum(userId, "request")
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        userEntity?.privateAlbumStatus = 2
                        adapter.userEntity = userEntity
                        adapter.notifyDataSetChanged()
                        if (from == "open_form_profile") {
                            EventBusHelper.post(PhotoBrowserEvent(userId, 2))
                        }
                        AnalysisHelper.logEvent("User_profile_Request_Private_Successful")
                    }
                }))
        }
    }

    private fun unblock() {
        // The first callback runs after the unblock succeeds and clears the local flag and
        // broadcasts it; the second shows loading, and the third only hides it.
        userEntity?.let { userEntity ->
            CustomAlertDialog.getUnblockDialog(this,
                userEntity.userId,
                this,
                {
                    dismissLoading()
                    userEntity.blocked = 0
                    EventBusHelper.post(
                        UpdateUserStateEvent(
                            userEntity.userId,
                            isBlocked = 0
                        )
                    )
                }, {
                    showLoading()
                }, {
                    dismissLoading()
                }).show()
        }
    }

    private fun postEventViewIndex() {
        // Only a profile opener is told which page was last shown.
        if (from == "open_form_profile") {
            userEntity?.let {
                EventBusHelper.post(PhotoBrowserEvent(it.userId, currentIndex = viewPager.currentItem))
            }
        }
    }

    override fun finish() {
        postEventViewIndex()
        // Example: opened at index 1 and closed on page 3 with a content_id posts
        // PhotosNumberEvent with 3; closed on page 1 posts nothing.
        if (cotentID.isNotEmpty() && index != viewPager.currentItem) {
            EventBusHelper.post(
                PhotosNumberEvent(
                    cotentID,
                    userEntity?.userId ?: "",
                    viewPager.currentItem
                )
            )
        }
        super.finish()
    }

    override fun onBackPressed() {
        postEventViewIndex()
        super.onBackPressed()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // Handles only events for this profile; isBlocked values other than 0 and 1 leave the flag
        // as it is. Events this activity posts itself also arrive here.
        if (event.userId != userEntity?.userId) return
        if (event.isBlocked == 1) {
            userEntity?.blocked = 1
        } else if (event.isBlocked == 0) {
            userEntity?.blocked = 0
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, true, event.photoCommentCnt)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, false, event.photoCommentCnt)
    }

    private fun dealCommentPhoto(attachId: String, userId: String, type: Boolean, photoCnt: Int) {
        // Stores the comment count carried by the event instead of adjusting the old one; the row
        // is redrawn only when the matching photo is the current page.
        if (userId != userEntity?.userId) return
        var tempIndex = 0
        adapter.data.forEachIndexed { index, photoEntity ->
            if (photoEntity.attachId == attachId)
                photoEntity.also {
                    it.commentCnt = photoCnt
                    tempIndex = index
                }
        }
        // 只刷新当前页
        if (viewPager.currentItem == tempIndex)
            photoComment(adapter.data[tempIndex])
    }

    /**
     * Returns true after opening the unhide dialog when UserHelper says a like needs unhiding and
     * the profile is not the viewer's; the like handler then stops before changing anything.
     */
    private fun checkHidden(): Boolean {
        //解除隐身 点赞/评论 弹窗
        if (userEntity != null && UserHelper.likeActionNeedUnHide(userEntity!!)) {
            if (UserManager.getInstance().user?.userId != userEntity?.userId) {
                unHide(true)
                return true
            }
        }
        return false
    }

    /**
     * LIKED and CANCEL are sent as the type argument of likeUserPhoto and decide which event or
     * rollback likePhoto applies.
     */
    companion object {
        const val LIKE_PHOTO_TYPE_LIKED = "upVote"
        const val LIKE_PHOTO_TYPE_CANCEL = "cancel"
        const val LIKE_PHOTO_TYPE_UNLIKE = "downVote"
    }

}
