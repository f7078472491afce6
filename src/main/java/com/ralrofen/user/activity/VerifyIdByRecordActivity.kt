/*
 * Records a video of the user copying the gesture picture, or takes one from the album, and passes
 * it to "/user/verifyVideoCompared" with its length and the extras this screen was opened with.
 * The camera is a CameraView in video mode tied to this activity's lifecycle. Its listener tracks
 * whether recording is running and routes each finished video into compare(), the same path an
 * album pick takes. compare() finishes this screen each time, so a recording or a pick leads
 * straight to the compare screen.
 */
package com.ralrofen.user.activity

import android.Manifest
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Mode
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.user.R
import java.io.File
import java.util.UUID

/**
 * Records the gesture video (or takes one from the album) for the video verification, then opens the
 * comparison with the gesture picture (guideUrl, or vertical_guideUrl).
 */
@Route(path = "/user/verifyIdByRecord")
class VerifyIdByRecordActivity : BaseActivity() {
    private val cv by bind<CameraView>(R.id.cv)
    private val ivGesture by bind<ImageView>(R.id.ivSelfGesture)
    private val ivRecord by bind<ImageView>(R.id.ivRecord)
    private val ivAlbum by bind<ImageView>(R.id.ivAlbum)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    /**
     * Maximum recording length in seconds, turned into milliseconds when a recording starts.
     */
    private val maxDuration by lazy { int(com.ralrofen.common.R.integer.verify_video_max_duration) }
    /**
     * Registered as a field so it exists before the activity starts. A cancelled pick returns null
     * and does nothing. Album videos have no file path here, so "" is passed as videoPath.
     */
    private val pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { compare(it, "") } }
    private var recording = false

    override fun getLayoutId() = R.layout.activity_verify_id_by_record

    override fun initView() {
        val guideUrl = intent.getStringExtra("guideUrl").orEmpty()
        // guideUrl is used when present. vertical_guideUrl is used only when guideUrl is missing
        // or empty, and a failed load shows the bundled guide drawable.
        Glide.with(this).load(guideUrl.ifEmpty { intent.getStringExtra("vertical_guideUrl") })
            .error(R.drawable.icon_verify_video_guide).into(ivGesture)
        ivBack.click { finish() }
        cv.setLifecycleOwner(this)
        cv.mode = Mode.VIDEO
        cv.addCameraListener(object : CameraListener() {
            // The recording flag lets one button both start and stop.
            override fun onVideoRecordingStart() { recording = true }
            override fun onVideoRecordingEnd() { recording = false }
            override fun onVideoTaken(result: VideoResult) = compare(Uri.fromFile(result.file), result.file.path)
        })
        ivRecord.click {
            // A tap while recording stops the video; onVideoTaken then calls compare with the
            // file.
            if (recording) {
                cv.stopVideo()
            } else {
                PermissionHelper.isGranted(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
                    // Files go into a "record" folder of the external cache, or of the internal
                    // cache when the external one is unavailable, under a random name so each
                    // recording gets its own file.
                    val dir = File(externalCacheDir ?: cacheDir, "record").apply { mkdirs() }
                    // Records a snapshot of the preview capped at maxDuration, e.g. 15 seconds
                    // becomes 15000 ms.
                    cv.takeVideoSnapshot(File(dir, "${UUID.randomUUID()}.mp4"), maxDuration * 1000)
                }
            }
        }
        ivAlbum.click { pickVideo.launch("video/*") }
    }

    private fun compare(uri: Uri, path: String) {
        // The length in milliseconds from the file's metadata; any failure or missing value gives
        // 0. release runs even when reading throws.
        val duration = runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(this@VerifyIdByRecordActivity, uri)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                } finally {
                    release()
                }
            }?.toLong()
        }.getOrNull() ?: 0L
        go("/user/verifyVideoCompared", this) {
            withParcelable("uri", uri)
            withString("videoPath", path)
            withLong("duration", duration)
            // Only guideUrl is forwarded; vertical_guideUrl is not passed on.
            withString("open_from", intent.getStringExtra("open_from"))
            withString("verify_key", intent.getStringExtra("verify_key"))
            withString("guideUrl", intent.getStringExtra("guideUrl"))
        }
        finish()
    }
}
