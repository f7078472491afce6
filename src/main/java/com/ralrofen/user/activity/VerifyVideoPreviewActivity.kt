/*
 * Plays a recorded verification video in a loop and lets the user either submit it or discard it.
 * initView reads the uri, duration, path and routing extras from the launching intent, wires the
 * buttons, and starts an ExoPlayer attached to the player view. Once the player reports ready, a
 * main-thread runnable refreshes the progress bar every 100 ms. Back and retry both go through
 * onBackPressed, which stops playback and deletes the content at the uri. Submit stops playback
 * and forwards the same extras to the upload route, and onDestroy releases the player.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R as UserR

@Route(path = "/user/verifyVideoPreview")
class VerifyVideoPreviewActivity : BaseActivity() {

    private var videoUri: Uri? = null

    private val playerView by bind<StyledPlayerView>(this, UserR.id.playerView)
    private val ivBack by bind<ImageView>(this, UserR.id.ivBack)
    private val tvSubmit by bind<TextView>(this, UserR.id.tvSubmit)
    private val tvRetry by bind<TextView>(this, UserR.id.tvRetry)
    private val confirmLayer by bind<View>(this, UserR.id.confirmLayer)
    private val exoPlayer by lazy { SimpleExoPlayer.Builder(baseContext).build() }

    /**
     * Comes from the caller's extra, not from the player, and is used only as the progress bar
     * maximum; it is 0 when the extra is absent.
     */
    private var videoDuration: Long = 0L

    private val videoProgress by bind<ProgressBar>(this, UserR.id.videoProgress)

    private var videoPath: String = ""

    override fun getLayoutId(): Int = UserR.layout.activity_verify_video_preview

    override fun initView() {
        // A missing uri leaves this null, so no playback is set up and onBackPressed deletes
        // nothing.
        videoUri = intent.getParcelableExtra("uri")
        videoDuration = intent.getLongExtra("duration", 0L)
        videoPath = intent.getStringExtra("videoPath") ?: ""
        openFrom = intent.getStringExtra("open_from") ?: ""
        verifyKey = intent.getStringExtra("verify_key") ?: ""

        ivBack.click { onBackPressed() }
        tvRetry.click { onBackPressed() }
        // Playback is stopped before handing the same video to the upload screen, so the loop does
        // not keep running underneath it.
        tvSubmit.click{
            exoPlayer.stop()
            verifyVideo()
        }

        playerView.player = exoPlayer
        // FILL stretches the video to the view bounds without keeping its aspect ratio.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        exoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

        videoUri?.let { uri ->
            try {
                exoPlayer.setMediaItem(MediaItem.fromUri(uri))
                // Repeats the single media item, so the preview loops until stopped.
                exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
                exoPlayer.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        super.onPlaybackStateChanged(playbackState)
                        val duration = exoPlayer.duration
                        if (playbackState == Player.STATE_READY) {
                            // player is ready to start playback
                            val handler = Handler(Looper.getMainLooper())
                            handler.post(object : Runnable {
                                override fun run() {
                                    // The runnable reposts itself every 100 ms, so this check is
                                    // what ends the chain once the activity is closing.
                                    if (isFinishing || isDestroyed) return
                                    // keep the progress bar in step with playback
                                    videoProgress.max = videoDuration.toInt()
                                    videoProgress.progress = exoPlayer.currentPosition.toInt()
                                    handler.postDelayed(this, 100)
                                }
                            })
                        }
                    }
                })
                exoPlayer.prepare()
                exoPlayer.play()
                playerView.visible()
            } catch (e: Exception) {
                // Any setup failure closes the screen without deleting the content at the uri.
                finish()
            }
        }
    }

    override fun onBackPressed() {
        exoPlayer.stop()
        // Removes the recorded content through the content resolver, so going back or retrying
        // leaves no file behind.
        videoUri?.let { contentResolver.delete(it, null, null) }
        super.onBackPressed()
    }

    override fun onDestroy() {
        exoPlayer.release()
        super.onDestroy()
    }

    private val maxDuration by lazy { int(R.integer.verify_video_max_duration) }

    private fun verifyVideo() {
        "/user/VerifyVideoUpload".go(this, 1, { finish() }) {
            withParcelable("uri", videoUri)
            withString("videoPath", videoPath)
            withLong("duration", videoDuration)
            withString("open_from", openFrom)
            withString("verify_key", verifyKey)
            withTransition(0, 0)
        }
    }

    /**
     * Both values default to empty when their extras are absent and are only passed through to the
     * upload route.
     */
    private var openFrom: String = ""
    private var verifyKey:String = ""
}
