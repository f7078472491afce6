/*
 * Plays one moment's video full screen, using a moment passed as JSON and a start position taken
 * from the launching intent. initBeforeSetContent decodes both before the layout is set, and
 * initView wires liking, commenting and double-tap, then starts the player. The toolbar's more
 * button opens a sheet with delete, or with block and report. timeLineEntity holds the like state;
 * taps change it through likeMoment, and MomentStateEvent updates from the event bus (registered
 * in initView, unregistered in onDestroy) keep it in sync. onPause saves the playback position and
 * releases every player.
 */
package com.ralrofen.moment.ui.detail

import android.content.Intent
import android.widget.ImageView
import cn.jzvd.JZUtils
import cn.jzvd.Jzvd
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.jzvd.JZMediaExo
import com.ralrofen.common.widget.jzvd.MsJzvdStd
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.likeMoment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentVideoActivity : BaseActivity() {

    /**
     * Start position handed to the player as seekToInAdvance; it stays 0 when the intent has no
     * progress extra.
     */
    private var currentProgress = 0L

    private val videoView by bind<MsJzvdStd>(R.id.videoView)

    private val ivLike by bind<LikeAnimView>(R.id.ivLike)

    private val ivComment by bind<ImageView>(R.id.ivComment)

    /**
     * Set in initView before initToolBar runs, because the toolbar reads it to decide whether to
     * add the more button.
     */
    private var isMe: Boolean = false

    /**
     * Read once from a resource array; initToolBar compares the moment's username against it,
     * ignoring case, to hide the more button.
     */
    private val supportArray: Array<String> = StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)

    /**
     * Stays null when the intent has no moment extra; initView then finishes early, so code
     * reached after that dereferences it with !!.
     */
    @JvmField
    internal var timeLineEntity: TimeLineEntity? = null

    override fun getLayoutId(): Int = R.layout.activity_moment_video

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        timeLineEntity = intent.getStringExtra("key_moment_entity")?.let { JsonUtil.fromJson(it, TimeLineEntity::class.java) }
        currentProgress = intent.getLongExtra("key_video_progress", 0L)
    }

    override fun initView() {
        EventBusHelper.register(this)
        ivLike.fixInsetsByMargin()
        ivComment.fixInsetsByMargin()
        WindowInsetsHelper.initWindowFlag(this)
        // Returning here also skips the click and player setup, which all dereference
        // timeLineEntity with !!.
        if (timeLineEntity == null) {
            finish()
            return
        }
        isMe = timeLineEntity?.userId == UserManager.getInstance().user?.userId
        initToolBar()
        ivLike.isSelected = timeLineEntity?.liked == 1
        ivLike.click {
            // The owner likes directly, while anyone else must pass needVerify first. The flag
            // toggles the state: liked 1 sends false (unlike), and any other value sends true.
            if (timeLineEntity?.userId == UserManager.getInstance().user?.userId) {
                likeMoment(timeLineEntity!!, timeLineEntity?.liked != 1)
            } else {
                needVerify(this) {
                    likeMoment(timeLineEntity!!, timeLineEntity!!.liked != 1)
                }
            }
        }
        ivComment.click {
            Intent(this, MomentDetailActivity::class.java).apply {
                putExtra("key_moment_id", timeLineEntity!!.timelineId)
                //打开评论输入框
                putExtra("key_show_keyboard", true)
                // With CLEAR_TOP, if a MomentDetailActivity is already in the task, the activities
                // above it are cleared, and this screen also finishes itself.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }.also { startActivity(it) }
            finish()
        }
        // Type "17" keeps the video and the cover in separate attachments, told apart by type;
        // other types read both from the first attachment's video and cover fields.
        if (timeLineEntity!!.timelineType == "17") {
            // attachment type 3 is the video, type 1 the cover image
            val video = timeLineEntity!!.attachments.firstOrNull() {
                it.type == 3
            }
            val cover = timeLineEntity!!.attachments.firstOrNull() {
                it.type == 1
            }
            val coverUrl = cover?.url
            val videoUrl = video?.url
            videoView.setUp(videoUrl, "", Jzvd.SCREEN_NORMAL, JZMediaExo::class.java)
            Glide.with(this).load(coverUrl).into(videoView.posterImageView)
            videoView.jzDataSource.looping = false
            // Makes playback resume at the position handed in by the opening screen rather than at
            // the start.
            videoView.seekToInAdvance = currentProgress
            videoView.setDescription(timeLineEntity!!.timelineDes)
            videoView.startVideo()
        } else {
            val attachmentsBean = timeLineEntity!!.attachments.first()
            val video = attachmentsBean.video
            val videoUrl = video?.url
            videoView.setUp(videoUrl, "", Jzvd.SCREEN_NORMAL, JZMediaExo::class.java)
            Glide.with(this).load(attachmentsBean.cover?.url).into(videoView.posterImageView)
            videoView.jzDataSource.looping = false
            videoView.seekToInAdvance = currentProgress
            videoView.setDescription(timeLineEntity!!.timelineDes)
            videoView.startVideo()
        }
        // Double-tap only ever likes: it returns early when the moment is already liked, so it
        // never unlikes.
        videoView.setDoubleClick {
            if (timeLineEntity!!.liked == 1) {
                return@setDoubleClick
            }
            likeMoment(timeLineEntity!!, true)
        }
    }


    private fun initToolBar() {
        window.applyImmersion()
        toolbar.fixInsetsByMargin()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back_white).click { finish() }
        if (!isMe) {
            toolbar.right(com.ralrofen.common.R.drawable.icon_more).also {
                it.setColorFilter(it.color(com.ralrofen.libs.R.color.white))
                it.click {
                    showBottomDialog()
                }
                // Matches the single support username exactly, otherwise any entry of supportArray
                // ignoring case; an empty array counts as no match.
                val isSupport = if (timeLineEntity!!.username == string(com.ralrofen.common.R.string.support_username)) {
                    true
                } else if (supportArray.isNotEmpty()) {
                    supportArray.any { timeLineEntity!!.username.equals(it, true) }
                } else {
                    false
                }
                // The button is hidden for support accounts, so users cannot block or report them.
                it.visible(!isMe && !isSupport)
            }
        }
        toolbar.setBackground(com.ralrofen.libs.R.drawable.tool_bar_background_black)
    }

    private fun showBottomDialog() {
        timeLineEntity?.let { timeline ->
            MoreDialog.Builder(this)
                .run {
                    if (isMe) {
                        addDeleteItem {
                            CustomAlertDialog(
                                this@MomentVideoActivity,
                                content = if (timeline.timelineType == "18" || timeline.timelineType == "30") getString(R.string.delete_moment_video_dialog_content) else getString(R.string.delete_moment_dialog_content),
                                leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                                rightText = string(com.ralrofen.common.R.string.label_ok),
                                leftAction = {},
                                rightAction = { delete() }
                            ).show()
                        }.cancelButton()
                    } else {
                        // Blocking and reporting go to separate flows; both of them can end up at
                        // report().
                        addBlockItem { block() }.addReportItem { report() }.cancelButton()
                    }
                }.also { it.build().show() }
        }
    }

    private fun report() {
        // Opens the report route with the author's id, the moment id and a flag marking the
        // reported content as video.
        go("/setting/report_feedback", this) {
            withString("user_id", timeLineEntity!!.userId)
            withString("type_report", "6")
            withString("moment_id", timeLineEntity!!.timelineId)
            withBoolean("is_video", true)
        }
    }

    private fun block() {
        // The dialog hands back the entered message, which is sent with the author's id; a
        // successful block closes this screen.
        BlockUserDialog(this, onConfirm = { message ->
            ApiService.api.blockUser(timeLineEntity!!.userId, message)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, { finish() }, { }))
        }, onReportClick = { report() }).show()
    }

    override fun onBackPressed() {
        // Lets the player consume back first, for example to leave its own full-screen mode,
        // before the activity handles it.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // The position is saved under the current URL before releaseAllVideos tears the player
        // down, so a later screen can restore it.
        JZUtils.saveProgress(this, videoView.jzDataSource.currentUrl, videoView.mediaInterface.currentPosition)
        Jzvd.releaseAllVideos()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        if (timeLineEntity == null) {
            return
        }
        // 1001: like state of a moment changed
        if (event.action == 1001 && event.timeLineEntity.timelineId == timeLineEntity!!.timelineId) {
            timeLineEntity!!.liked = event.timeLineEntity.liked
            timeLineEntity!!.likedCnt = event.timeLineEntity.likedCnt
            timeLineEntity!!.likers = event.timeLineEntity.likers
            // Re-reads the updated flag so the heart matches a like made here or on another
            // screen.
            ivLike.isSelected = timeLineEntity?.liked == 1
        }
    }

    internal fun delete() {
        if (timeLineEntity == null) {
            return
        }
        // On success it posts the deletion with the entity so listeners can drop the moment, then
        // closes, since there is nothing left to play.
        ApiService.api.deleteTimeline(timeLineEntity!!.timelineId)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // 1003: moment deleted
                    EventBusHelper.post(MomentStateEvent(timeLineEntity!!, 1003))
                    finish()
                }, { }))
    }

}
