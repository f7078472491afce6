/*
 * Plays one profile video full screen and on a loop, using a ProfileVideoEntity passed in the
 * intent as JSON, and offers a delete action when the viewer owns the video or a report action
 * otherwise. initBeforeSetContent reads the extras, and initView then sets up the toolbar and
 * starts playback. After a successful delete, deleteVideo removes the entry from the cached user's
 * profileVideo list and posts UpdateProfileVideoEvent before closing. The lifecycle overrides pass
 * pause, resume and teardown on to GSYVideoManager, which holds the playback state.
 */
package com.ralrofen.common.activity.video

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.shuyu.gsyvideoplayer.GSYVideoManager

@Route(path = "/common/playVideo")
class PlayVideoActivity : BaseActivity() {
    private val videoView by bind<MasonGSYVideoPlayer>(R.id.videoView)
    private val csToolbar by bind<ConstraintLayout>(R.id.cs_toolbar)
    private val ivBack by bind<ImageView>(R.id.iv_back)
    private val ivVideoAction by bind<ImageView>(R.id.iv_video_action)

    /**
     * Stays null when the PARAM_VIDEO_ENTITY extra is missing, which leaves videoUri null so that
     * initView does nothing.
     */
    var videoEntity: ProfileVideoEntity? = null

    /**
     * Owner of the video; it chooses between the delete and report actions, and when it is null
     * the action icon is hidden.
     */
    var userId: String? = null

    private var videoUri: String? = null
    private var coverUri: String? = null

    override fun getLayoutId(): Int = R.layout.activity_play_video

    override fun initBeforeSetContent() {
        videoEntity = intent.getStringExtra("PARAM_VIDEO_ENTITY")?.let {
            JsonUtil.fromJson(it, ProfileVideoEntity::class.java)
        }

        userId = intent.getStringExtra("PARAM_USER_ID")

        // Taken from the entity once here; initView checks videoUri to decide whether anything is
        // set up at all.
        videoUri = videoEntity?.url
        coverUri = videoEntity?.coverUrl
    }

    override fun initView() {
        // With no URL the toolbar is not set up either, so neither back nor the action icon gets a
        // click handler. This also means videoEntity is non-null whenever deleteVideo can run.
        if (videoUri == null) return
        initToolBar()
        videoView.fullscreenButton.gone()
        videoView.isLooping = true
        videoView.setUp(videoUri, true, "")
        videoView.loadCoverImage(coverUri)
        videoView.startPlayLogic()
    }


    private fun initToolBar() {
        WindowInsetsHelper.initWindowFlag(this)
        window.applyImmersion()
        csToolbar.fixInsetsByMargin()
        videoView.fixInsetsByPadding()
        ivBack.click {
            finish()
        }
        ivVideoAction.visible(userId != null)
        // If userId and the logged-in user's id are both null they compare equal and the delete
        // branch runs, but the line above keeps the icon hidden.
        if (userId == UserManager.getInstance().user?.userId) {
            ivVideoAction.setImageResource(R.drawable.ic_delete)
            ivVideoAction.click {
                deleteVideo()
            }
        } else {
            ivVideoAction.setImageResource(R.drawable.ic_report)
            ivVideoAction.click {
                go("/setting/report_feedback") {
                    withString("user_id", userId)
                }
            }
        }
    }

    private fun deleteVideo() {
        ApiService.getApi().deleteProfileVideo(videoEntity!!.attachId).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                // Keeps the in-memory user in step with the server by matching on attachId, so
                // later reads through UserManager no longer include the deleted video.
                UserManager.getInstance().user?.profileVideo?.removeAll { it.attachId == videoEntity?.attachId }
                EventBusHelper.post(UpdateProfileVideoEvent())
                finish()
            }, deleteFailure@{

            }))
    }

    override fun onBackPressed() {
        // If the player is in window fullscreen, back only leaves fullscreen and the activity
        // stays open.
        if (GSYVideoManager.backFromWindowFull(this)) return
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        // Releases the shared player before the activity's own teardown.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }
}
