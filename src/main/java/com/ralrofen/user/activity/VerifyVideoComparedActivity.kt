/*
 * Previews a recorded verification video before it is submitted, playing it on a loop in an
 * ExoPlayer and capping playback at a configured maximum length. A main-thread handler reposts a
 * runnable that updates the progress bar and seeks back to the start once the cap is reached. The
 * user can discard the clip, which stops the player, deletes its content URI and finishes the
 * screen. The user can also submit it, which opens the upload route with the same intent extras
 * and finishes this screen when a result comes back. onDestroy clears the handler's callbacks
 * before the player is released.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * Router path that other screens navigate to in order to open this activity.
 */
@Route(path = "/user/verifyVideoCompared")
class VerifyVideoComparedActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_verify_video_compared
    }

    private fun initToolBar() {
        toolbar.left(
            icon = CommonR.drawable.icon_back,
        ).click {
            onBackPressed()
        }
        toolbar.center(
            text = string(R.string.label_verify_by_self_video_super_tips),
            textColor = CommonR.color.text_theme,
        )
    }

    /**
     * This field, openFrom and verifyKey are read from the intent and only passed on unchanged to
     * the upload screen in verifyVideo.
     */
    private var videoPath: String = ""

    private var openFrom: String = ""


    private var verifyKey: String = ""
    override fun initView() {
        // Missing string extras become empty strings and a missing duration becomes 0, so later
        // code never sees null here except for uri.
        uri = intent.getParcelableExtra<Uri>("uri")
        videoDuration = intent.getLongExtra("duration", 0)
        videoPath = intent.getStringExtra("videoPath") ?: ""
        openFrom = intent.getStringExtra("open_from") ?: ""
        verifyKey = intent.getStringExtra("verify_key") ?: ""
        // 初始化 toolbar
        initToolBar()
        // Only stops playback and swaps the card for the add-video view; unlike exit, it leaves
        // the content URI in place and keeps the activity open.
        ivDelete.click {
            exoPlayer.stop()
            tvSubmit.isEnabled = false
            addVideo.visible()
            cardVideo.invisible()
        }
        // Both views go straight to exit, which deletes the recorded URI without asking for
        // confirmation.
        listOf(addVideo, tvRetry).clicks {
            exit()
        }
        tvSubmit.click {
            exoPlayer.stop()
            verifyVideo()
        }
        playerView.player = exoPlayer
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        exoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        // Tapping the video pauses it and shows the play icon, and tapping the icon hides it
        // again.
        playerView.click {
            ivPlay.visible()
            playerView.player?.pause()
        }
        ivPlay.click {
            playerView.player?.play()
            ivPlay.gone()
        }
        initGestureView()
        // Without a uri extra no media is set, so the player stays empty and no progress loop
        // starts.
        uri?.let {
            try {
                exoPlayer.setMediaItem(MediaItem.fromUri(it))
                exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
                exoPlayer.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        super.onPlaybackStateChanged(playbackState)
                        val position = exoPlayer.duration
                        // The progress loop is started from here, once the player reports it is
                        // ready.
                        if (playbackState == Player.STATE_READY) {
                            val handler = progressHandler // 获取主线程的 Handler
                            // 循环刷新进度条，并把播放限制在最大时长之内
                            handler.post(object : Runnable {
                                private var videoEndTime = 0
                                override fun run() {
                                    val start = 0
                                    val end = exoPlayer.duration.toInt()
                                    // Times are in milliseconds, with a half-second margin. For
                                    // example, with maxDuration 15 the threshold is 15500. A 15200
                                    // ms clip plays to its real end, while a 20000 ms clip gets
                                    // videoEndTime 15000.
                                    val showMaxDuration = 1000 * maxDuration + 500
                                    videoEndTime =
                                        if (videoDuration < showMaxDuration) end else start + 1000 * maxDuration
                                    // Clamps the cap so the loop window never runs past the
                                    // player's actual duration.
                                    if (videoEndTime >= end) {
                                        videoEndTime = end
                                    }
                                    val duration = videoEndTime - start
                                    // The bar's max is set to the length of the playable window,
                                    // not to the full clip.
                                    videoProgress.apply {
                                        max = duration
                                        visible(true)
                                    }
                                    videoProgress.progress = exoPlayer.currentPosition.toInt() - start
                                    // Reposts itself about 60 times a second until the activity
                                    // is destroyed, when its callbacks are removed.
                                    handler.postDelayed(this, 16)  // 进度条的刷新频率，这里是16ms
                                    exoPlayer.apply {
                                        if (currentPosition < start) {
                                            seekTo(end.toLong())
                                        }
                                        // When playback reaches the cap it jumps back to the
                                        // start, so a long clip loops within its first maxDuration
                                        // seconds.
                                        if (currentPosition >= videoEndTime) {
                                            seekTo(start.toLong())
                                        } else if (currentPosition < start) {
                                            seekTo(end.toLong())
                                        }
                                    }
                                }
                            })
                        }
                    }
                })
                exoPlayer.prepare()
                exoPlayer.play()
                playerView.visible()
            } catch (e: Exception) {
                // If the media item cannot be set up, the screen closes instead of showing an
                // empty player.
                finish()
            }
        }
    }

    /**
     * The guide image is shown only when a non-empty guideUrl extra was passed, and is otherwise
     * hidden.
     */
    private fun initGestureView() {
        val guideUrl = intent.getStringExtra("guideUrl") ?: ""
        if (TextUtils.isEmpty(guideUrl)) {
            ivSelfGesture.gone()
        } else {
            ivSelfGesture.visible()
            val radiusDp = 8.dp2Px() //将dp值转为像素值
            // Loads the image with the rounded-corner option and the grey rounded drawable as its
            // resource.
            ivSelfGesture.load(
                url = guideUrl,
                key = "option_corner",
                resourceId = R.drawable.shape_dadada_radius8,
                borderWidth = radiusDp,
            )
        }
    }

    private var videoDuration: Long = 0L
    /**
     * Bound to the main looper so the runnable can update views directly. onDestroy removes every
     * message it has queued.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private var uri: Uri? = null
    private val playerView: StyledPlayerView by bind(R.id.playerView)
    private val tvRetry: TextView by bind(R.id.tvRetry)
    private val cardVideo: CardView by bind(R.id.card_view)
    private val ivDelete: ImageView by bind(R.id.ivDelete)
    private val ivPlay: ImageView by bind(R.id.iv_play)
    private val tvSubmit: TextView by bind(R.id.tvSubmit)
    private val addVideo: ConstraintLayout by bind(R.id.add_video)
    private val ivSelfGesture: ImageView by bind(R.id.ivSelfGesture)

    /**
     * Created on first use in initView and released in onDestroy, so it must not be touched after
     * the activity is destroyed.
     */
    private val exoPlayer: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(baseContext).build()
    }
    /**
     * The cap in seconds, read from a shared integer resource the first time the progress loop
     * runs.
     */
    private val maxDuration by lazy {
        int(CommonR.integer.verify_video_max_duration)
    }

    private val videoProgress: ProgressBar by bind(R.id.videoProgress)
    /**
     * The confirm button stops playback, deletes the recorded URI and closes the screen, while
     * cancel only dismisses the dialog.
     */
    private fun showDialog() {
        CustomAlertDialog(
            mContext = this@VerifyVideoComparedActivity,
            msg = string(CommonR.string.discard_verification),
            leftStr = string(LibsR.string.label_CANCEL),
            rightStr = string(CommonR.string.label_discard),
            leftColor = CommonR.color.color_666666,
            rightColor = CommonR.color.text_theme,
            rightCallback = {
                exoPlayer.stop()
                uri?.let { u ->
                    try {
                        // A failed delete is only logged, and the activity still finishes.
                        this.contentResolver?.delete(u, null, null)
                    } catch (e: Exception) {
                        Flog.e(e.message)
                    }
                }
                finish()
            },
        ).show()
    }

    /**
     * Both the system back action and the toolbar back icon go through the discard confirmation.
     */
    override fun onBackPressed() {
        showDialog()
    }

    /**
     * Same steps as the dialog's confirm button, but without asking the user.
     */
    private fun exit() {
        exoPlayer.stop()
        uri?.let { u ->
            try {
                this.contentResolver?.delete(u, null, null)
            } catch (e: Exception) {
                Flog.e(e.message)
            }
        }
        finish()
    }

    override fun onDestroy() {
        // Callbacks are removed before the player is released so the 16 ms runnable cannot run
        // against a released player.
        progressHandler.removeCallbacksAndMessages(null)
        exoPlayer.release()
        super.onDestroy()
    }

    /**
     * Starts the upload screen with request code 1 and no transition animation. When that screen
     * returns a result, this one finishes as well.
     */
    private fun verifyVideo() {
        go(
            path = "/user/VerifyVideoUpload",
            mContext = this,
            requestCode = 1,
            onActivityResultFunction = {
                finish()
            },
            intentFunction = {
                withParcelable("uri", this@VerifyVideoComparedActivity.uri)
                    .withString("videoPath", videoPath)
                    .withLong("duration", videoDuration)
                    .withString("open_from", openFrom)
                    .withString("verify_key", verifyKey)
                    .withTransition(0, 0)
            },
        )
    }
}
