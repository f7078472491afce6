/*
 * Lets the user trim a video to a segment between a minimum and maximum length, previewing it in a
 * looping ExoPlayer above a thumbnail timeline with two draggable sliders. Extras are read in
 * initBeforeSetContent; initView then opens a content picker when no path was given, or calls
 * readVideo, which starts playback and builds the timeline. initTimeline loads a
 * MediaMetadataRetriever off the main thread, sizes the thumbnails and calls initSlider, which
 * installs the drag rules. Each slider move goes through updateClip, which turns slider pixels
 * plus scrollLength into startTime and duration in milliseconds. export cuts that range with
 * EpEditor and either returns the file as a result or navigates onward.
 */
package activity

import com.alibaba.android.arouter.facade.annotation.Route
import VideoHandle.EpEditor
import VideoHandle.EpVideo
import VideoHandle.OnEditorListener
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintSet
import androidx.customview.widget.ViewDragHelper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.blankj.utilcode.util.FileUtils
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseRecordActivityEvent
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.record_video.R
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import com.zackratos.ultimatebarx.ultimatebarx.operator.Operator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import unnamed.Constants
import widget.DragConstraintLayout
import widget.VideoTimelineAdapter

@Route(path = "/recordVideo/edit")
class EditVideoActivity : BaseActivity() {
    private val TAG = "视频"

    /**
     * Upper limit in milliseconds from a resource; an intent extra can replace it.
     */
    private var maxDuration: Int = int(R.integer.video_max_duration)

    /**
     * Same limit in whole seconds, which is the unit the timeline works in (one item per second).
     */
    private var maxDurationSecond: Int = maxDuration / 1000

    /**
     * Used as a count of timeline items (seconds) by initSlider and the slider clamps.
     */
    private var minDuration: Int = int(R.integer.video_min_duration)

    /**
     * Selected clip length in milliseconds; it stays at the maximum until updateClip first derives
     * it from the sliders.
     */
    private var duration: Long = maxDuration.toLong()

    // video 传给我们的视频路径
    var videoPath: String? = null

    /**
     * Horizontal scroll offset of the timeline in pixels, added to the start slider's position
     * when updateClip computes startTime.
     */
    var scrollLength = 0
    /**
     * Pixel width of one timeline item, i.e. of one second of video; set in initTimeline and the
     * divisor in updateClip.
     */
    private var itemWidth = 0
    private var sliderWidth = 0
    private var marginHorizontal = 0
    /**
     * Widest span in pixels the sliders may cover; initSlider narrows it when the video is shorter
     * than the maximum.
     */
    private var maxSliderLength = 0

    var metadataRetriever: MediaMetadataRetriever? = null


    /**
     * When true, export hands the file back through setResult instead of navigating on.
     */
    private var byResult: Boolean = false

    /**
     * Set in onPause so that onResume restarts playback only if it was running.
     */
    private var playingBeforePause: Boolean = false


    private val playerView by bind<StyledPlayerView>(R.id.playerView)
    private val vVideoForge by bind<View>(R.id.vVideoForge)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val btCancel by bind<View>(R.id.btCancel)
    private val btDone by bind<Button>(R.id.btDone)
    private val ivPause by bind<ImageView>(R.id.ivPause)
    private val dclTimeline by bind<DragConstraintLayout>(R.id.dclTimeline)
    private val vTimelineStart by bind<View>(R.id.vTimelineStart)
    private val vTimelineEnd by bind<View>(R.id.vTimelineEnd)
    private val vLineTop by bind<View>(R.id.vLineTop)
    private val vLineBottom by bind<View>(R.id.vLineBottom)
    private val ivStart by bind<View>(R.id.ivStart)
    private val ivEnd by bind<View>(R.id.ivEnd)

    /**
     * Built on first use; released in onDestroy.
     */
    private val exoPlayer: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(baseContext).build()
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_edit_video
    }

    /**
     * Clip start in milliseconds from updateClip; progressRunnable loops back to it and export
     * cuts from it.
     */
    private var startTime = 0L

    private var currentPosition = 0L

    private val progressHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // 定时读取播放进度，播放超出选中片段时跳回片段起点
    private val progressRunnable: Runnable by lazy {
        // Rescheduling happens before the check, so polling keeps running every 300 ms until
        // onDestroy removes it. Seeking with EXACT and autoStart false just jumps back while
        // leaving the play state unchanged.
        Runnable {
            currentPosition = exoPlayer.currentPosition
            progressHandler.postDelayed(progressRunnable, 300)
            if (currentPosition >= startTime + duration) updateClip(
                false,
                SeekParameters.EXACT
            )
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts. A null uri
     * finishes the activity; otherwise pickedVideo runs on the main thread with the chosen uri.
     */
    private val contentActivityResult: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri == null) {
                finish()
            }
            ivPause.gone()
            uri?.let {
                lifecycleScope.launch(Dispatchers.Main) {
                    pickedVideo(this@EditVideoActivity, it)
                }
            }
        }

    /**
     * Field initializers used resource values, so the derived maxDurationSecond and duration are
     * recomputed after the extras override them.
     */
    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        videoPath = intent.getStringExtra("video_path")
        minDuration = intent.getIntExtra("min_duration", minDuration)
        maxDuration = intent.getIntExtra("max_duration", maxDuration)
        maxDurationSecond = maxDuration / 1000
        duration = maxDuration.toLong()
        byResult = intent.getBooleanExtra("by_result", false)
        sliderWidth = dimen(R.dimen.edit_video_slider_width)
        marginHorizontal = dimen(R.dimen.edit_video_timeline_margin)
        // Screen width minus both side margins and both slider widths; e.g. 1080 - 2*30 - 2*20 =
        // 980 px.
        maxSliderLength =
            ScreenUtil.screenWidth - marginHorizontal * 2 - sliderWidth * 2
        Flog.d("收到的视频地址是" + videoPath)
        // With no path given, whatever is at Constants.recordPath is deleted before a video is
        // picked.
        if (videoPath.isNullOrEmpty()) {
            FileUtils.delete(Constants.recordPath)
        }
    }


    /**
     * The runnable is removed so it does not keep polling a released player.
     */
    override fun onDestroy() {
        metadataRetriever?.release()
        exoPlayer.release()
        progressHandler.removeCallbacks(progressRunnable)
        super.onDestroy()
    }

    // 手机在挂起时释放掉播放器资源
    override fun onPause() {
        super.onPause()
        Jzvd.releaseAllVideos()
        // Records the state before pausing; pausing first would always record false.
        playingBeforePause = exoPlayer.isPlaying
        exoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        if (playingBeforePause) {
            playingBeforePause = false
            exoPlayer.play()
        }
    }

    override fun onBackPressed() {
        // When Jzvd consumes the back press, the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun initView() {
        val operator: Operator = UltimateBarX.with(this).transparent().light(false)
        operator.applyStatusBar()
        operator.applyNavigationBar()
        // The status bar is made transparent, so the player is padded down by its height.
        playerView.setPadding(0, UltimateBarX.getStatusBarHeight(), 0, 0)
        ivBack.click { onBackPressed() }
        btCancel.click { onBackPressed() }
        btDone.click { export() }
        ivPause.click { exoPlayer.play() }
        playerView.player = exoPlayer
        // Tapping the video area pauses and shows ivPause; tapping ivPause plays, and the listener
        // below hides it again.
        vVideoForge.click {
            if (exoPlayer.isPlaying) {
                ivPause.visible()
                exoPlayer.pause()
            }
        }

        //判断videopath 是否为空 为空就调用 external file 选择视频
        if (TextUtils.isEmpty(videoPath)) contentActivityResult.launch("video/*")
        else readVideo()

        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                if (isPlaying) ivPause.gone()
            }
        })
    }

    fun readVideo() {
        exoPlayer.apply {
            setMediaItem(MediaItem.fromUri(videoPath.toString()))
            // REPEAT_MODE_ONE restarts the file at its end; the runnable handles looping inside
            // the selected range.
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
            progressHandler.post(progressRunnable)
            play()
        }
        initTimeline()
    }


    private fun initSlider(itemCount: Int) {
        // A video shorter than minDuration seconds pauses and shows a dialog whose only action
        // finishes the activity.
        if (itemCount < minDuration) {
            exoPlayer.pause()
            CustomAlertDialog(
                this,
                content = string(R.string.moment_video_at_least_x_seconds, minDuration),
                rightText = string(com.ralrofen.common.R.string.label_ok),
                canceledOutSide = false,
                rightAction = { finish() }
            ).show()
        }
        //最大时长与总时长取较小值
        val realMaxDuration = min(maxDurationSecond, itemCount)
        // Captured by the end-slider clamp below, so that clamp sees the value set once the posted
        // block runs.
        var newMargin = marginHorizontal
        // Posted so vLineTop has its laid-out width. If the line is wider than the video allows,
        // the end slider is pulled inward: width 600, itemWidth 20, 20 items, margin 30 gives
        // newMargin 600 - 400 + 30 = 230.
        dclTimeline.post {
            //如果 vLineTop 宽度 大于 最大时长对应的宽度
            if (vLineTop.width > itemWidth * realMaxDuration) {
                newMargin =
                    vLineTop.width - realMaxDuration * itemWidth + marginHorizontal
                maxSliderLength =
                    ScreenUtil.screenWidth - marginHorizontal - sliderWidth * 2 - newMargin
                val constraintSet = ConstraintSet()
                constraintSet.clone(dclTimeline)
                constraintSet.connect(
                    ivEnd.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END,
                    newMargin
                )
                constraintSet.applyTo(dclTimeline)
            }
        }

        // 拖动滑块，进度
        val dragHelper = ViewDragHelper.create(
            dclTimeline,
            object : ViewDragHelper.Callback() {
                // Only the two sliders can be dragged.
                override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                    return child == ivStart || child == ivEnd
                }

                override fun clampViewPositionHorizontal(
                    child: View,
                    left: Int,
                    dx: Int
                ): Int {
                    // The start slider stays right of marginHorizontal and leaves minDuration
                    // items before the end slider. Because min is applied last, the gap rule wins
                    // if both bounds conflict.
                    var finalLeft = left
                    if (child == ivStart) {
                        // 起点滑块限制在左边距与终点滑块左侧减去最短时长宽度之间
                        finalLeft = min(
                            max(marginHorizontal, left),
                            ivEnd.left - ivStart.width - itemWidth * minDuration
                        )
                    } else if (child == ivEnd) {

                        // The end slider stays left of the right edge minus newMargin, and at
                        // least minDuration items right of the start slider; max is applied last,
                        // so the gap rule wins.
                        finalLeft = max(
                            min(
                                left,
                                dclTimeline.width - newMargin - ivEnd.width
                            ),
                            ivStart.right + itemWidth * minDuration
                        )
                    }
                    return finalLeft
                }

                override fun onViewPositionChanged(
                    changedView: View,
                    left: Int,
                    top: Int,
                    dx: Int,
                    dy: Int
                ) {
                    // Neighbouring views are moved by setting left/right directly so the frame
                    // lines and shaded areas follow the slider during the drag.
                    if (changedView == ivStart) {
                        vLineTop.left = ivStart.right
                        vLineBottom.left = ivStart.right
                        vTimelineStart.right = ivStart.right
                        // Only the start slider seeks while dragging, without playing, so the
                        // preview shows the new first frame.
                        updateClip(false)
                    } else if (changedView == ivEnd) {
                        vLineTop.right = ivEnd.left
                        vLineBottom.right = ivEnd.left
                        vTimelineEnd.left = ivEnd.left
                    }
                }

                override fun onViewReleased(
                    releasedChild: View,
                    xvel: Float,
                    yvel: Float
                ) {
                    // Releasing either slider recomputes the range and resumes playback from its
                    // start.
                    updateClip()
                }

                // Playback is paused while a slider is held.
                override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
                    if (capturedChild == ivStart || capturedChild == ivEnd) {
                        exoPlayer.pause()
                    }
                }
            }
        )
        dclTimeline.setDragHelper(dragHelper)
    }

    private fun initTimeline() {
        val rvTimeline = findViewById<RecyclerView>(R.id.rvTimeline)

        // Thumbnails are 9:16 at the timeline height; e.g. height 64 gives 64 * 9 / 16 = 36 px.
        val winWidth = dimen(R.dimen.edit_video_timeline_height) * 9 / 16
        itemWidth = winWidth
        //如果 1帧的宽度 * 最大时长  > 父布局的宽度     新设置的itemWidth= 父布局宽度/最大时长
        if (itemWidth * maxDurationSecond > maxSliderLength)
            // Shrinks items so the maximum length fits: 36 * 60 = 2160 > 980 gives 980 / 60 = 16
            // px (integer division).
            itemWidth = maxSliderLength / maxDurationSecond

        lifecycleScope.launch(Dispatchers.Main) {
            // Metadata is read on the IO dispatcher; the !! below requires retrieveMetadata to
            // have set metadataRetriever by then.
            if (metadataRetriever == null) withContext(Dispatchers.IO) {
                retrieveMetadata(this@EditVideoActivity)
            }
            // rv 左右两端添加 marginHorizontal + sliderWidth
            rvTimeline.addItemDecoration(
                timelineItemDecoration(marginHorizontal + sliderWidth)
            )

            // The adapter's item count is the video length in timeline items, which initSlider
            // checks against the limits.
            val adapter =
                VideoTimelineAdapter(metadataRetriever!!, videoPath, itemWidth)
            initSlider(adapter.itemCount)
            rvTimeline.adapter = adapter

            rvTimeline.addOnScrollListener(timelineScrollListener(this@EditVideoActivity))
            dismissLoading()
        }
    }

    /**
     * CLOSEST_SYNC seeks faster to a nearby keyframe; EXACT is passed by progressRunnable for
     * precise looping.
     */
    private fun updateClip(
        autoStart: Boolean = true,
        seekParameters: SeekParameters = SeekParameters.CLOSEST_SYNC
    ) {
        Flog.d(TAG, "rvScrollLength=$scrollLength")
        // Converts the start slider's pixel offset plus scroll into milliseconds: left 60, margin
        // 20, scroll 100, itemWidth 40 gives (60 - 20 + 100) * 1000 / 40 = 3500 ms.
        startTime =
            ((ivStart.left - marginHorizontal + scrollLength) * 1000f / itemWidth).toLong()
        // Duration in milliseconds from the pixel gap between the sliders, where each itemWidth
        // covers one second: a gap of 300 px with itemWidth 10 gives 30000 ms.
        duration = ((ivEnd.left - ivStart.right) * 1000f / itemWidth).toLong()
        Flog.d(TAG, "ivEnd.left - ivStart.right = " + (ivEnd.left - ivStart.right))
        Flog.d(TAG, "duration = $duration")
        ivPause.gone()
        exoPlayer.apply {
            setSeekParameters(seekParameters)
            seekTo(startTime)
            if (autoStart) play()
        }
    }

    /**
     * Paused first so the preview does not keep running during the cut.
     */
    private fun export() {
        exoPlayer.pause()
        // Each export gets a new random file name under Constants.recordPath; mkdir creates only
        // the last directory level.
        val outPath: String = Constants.recordPath + UUID.randomUUID() + ".mp4"
        val outputDir = File(outPath).parentFile
        if (outputDir?.exists() == false) outputDir.mkdir()
        showLoading()
        val end = duration.toFloat() / 1000
        // Length in seconds, capped at 60 once it exceeds 59: 59500 ms gives 59.5, so 60; 45000 ms
        // gives 45.
        val endKit = if (end > 59f) 60f else end
        val epVideo = EpVideo(videoPath)
        // Start and length are passed in seconds.
        epVideo.clip(startTime / 1000f, endKit)
        val outputOption = EpEditor.OutputOption(outPath)
        if (duration > 15) {
            // The longer side is scaled to 720 for landscape and 1080 otherwise: 1920x1080 gives
            // ratio 0.375, so 720x405.
            val ratio = (if (exoPlayer.videoSize.width > exoPlayer.videoSize.height) 720 else 1080).toFloat() /
                    (if (exoPlayer.videoSize.width > exoPlayer.videoSize.height) exoPlayer.videoSize.width else exoPlayer.videoSize.height)
            // Only downscales; a video already within the target keeps its size.
            if (ratio < 1f) {
                outputOption.setHeight(ratio.times(exoPlayer.videoSize.height).toInt())
                outputOption.setWidth(ratio.times(exoPlayer.videoSize.width).toInt())
            }
        }
        EpEditor.exec(epVideo, outputOption, object : OnEditorListener {
            override fun onSuccess() {
                dismissLoading()
                // Result code 1001 carries the output path; either way the activity finishes after
                // success.
                if (byResult) {
                    setResult(
                        1001,
                        Intent().putExtra("video_path", outPath)
                    )
                } else {
                    // The cut file is the one that goes on (ExportSuccessNavigation reads videoPath).
                    videoPath = outPath
                    go(
                        "/moment/addMoment2",
                        param = ExportSuccessNavigation(this@EditVideoActivity)
                    )
                    EventBusHelper.post(CloseRecordActivityEvent())
                }
                finish()
            }

            // On failure only the loading indicator is dismissed, so the user stays on this screen
            // and can retry.
            override fun onFailure() {
                dismissLoading()
            }

            override fun onProgress(progress: Float) {
                Flog.d("导出", "progress=$progress")
            }
        })
    }
}
