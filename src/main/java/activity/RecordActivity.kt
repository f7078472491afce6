/*
 * Records a short video through a CameraView and hands the finished file to EditVideoActivity.
 * Tapping the record button asks for camera, audio and storage permissions, then starts a snapshot
 * recording into a fresh UUID-named file under Constants.recordPath; tapping again stops it. The
 * camera listener callbacks switch the UI between recording and idle through startRecord and
 * stopRecord, and onVideoTaken passes the file on only if it is long enough. Two EventBus events
 * close the screen, so registration in initView must be paired with the unregister in onDestroy.
 */
package activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.FileUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseRecordActivityEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.record_video.R
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Mode
import java.io.File
import java.util.UUID
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.Constants

/**
 * ARouter registers this path, so other modules can open the screen by route instead of by class.
 */
@Route(path = "/recordVideo/record")
class RecordActivity : BaseActivity() {
    private val cv: CameraView by bind(R.id.cv)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val tvTime: TextView by bind(R.id.tvTime)
    private val ivRotation: ImageView by bind(R.id.ivRotation)
    private val ivAlbum: ImageView by bind(R.id.ivAlbum)
    private val ivRecord: ImageView by bind(R.id.ivRecord)
    private val popupRecord: View by bind(R.id.popupRecord)

    /**
     * Tag for the camera and recording log lines.
     */
    private val TAG = "视频"

    /**
     * Camera and audio are the permissions needed to record; storage is requested separately by
     * PermissionHelper.requestStorage.
     */
    private val videoPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    private var videoPath = ""
    /**
     * Read from resources on first use; minDuration is in seconds, since every check against it
     * multiplies it by 1000.
     */
    private val maxDuration: Int by lazy { int(R.integer.video_max_duration) }
    private val minDuration: Int by lazy { int(R.integer.video_min_duration) }

    private var isRecording: Boolean = false
    /**
     * Compared in milliseconds against minDuration * 1000; nothing in this class assigns it.
     */
    var recordedTime: Long = 0
    private var startTime: Long = 0
    /**
     * Created on first start; the same instance is started for each recording and cancelled in
     * stopRecord.
     */
    private val timeCountDownTimer: TimeCountDownTimer by lazy {
        TimeCountDownTimer(
            this,
            maxDuration.toLong()
        )
    }

    override fun getLayoutId() = R.layout.activity_record

    override fun initView() {
        // Clears any earlier recordings each time the screen is built. The directory is recreated
        // in onGranted before each new file is written.
        FileUtils.delete(Constants.recordPath)

        ivBack.click { finish() }
        ivRotation.click { cv.toggleFacing() }
        ivRecord.click {
            // The same button both starts and stops. The recording state changes only in the
            // camera callbacks, not here, so a tap before onVideoRecordingStart arrives still asks
            // for permissions again.
            if (isRecording) {
                cv.stopVideo()
            } else {
                PermissionHelper.requestStorage(this, {
                    addAll(videoPermissions)
                }, object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        FileUtils.createOrExistsDir(Constants.recordPath)
                        // A random UUID name keeps each take in its own file, so a second
                        // recording never overwrites one already handed to the editor.
                        videoPath = "${Constants.recordPath}${UUID.randomUUID()}.mp4"
                        Flog.d("录像文件地址=$videoPath")
                        // maxDuration is passed as the snapshot's duration limit, so the camera
                        // can end the take on its own, which also leads to onVideoRecordingEnd.
                        cv.takeVideoSnapshot(File(videoPath), maxDuration)
                        showRecordTip()
                        // Opens the camera at once after the grant instead of waiting for the next
                        // onResume.
                        doGrantedAction()
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        super.onDenied(permissions, doNotAskAgain)
                        if (doNotAskAgain) {
                            // The settings dialog appears only when camera or audio is among the
                            // permanently denied permissions; a storage-only denial gets just the
                            // default handling.
                            val hasVideoPermission = permissions.any { videoPermissions.contains(it) }
                            if (hasVideoPermission) {
                                CustomAlertDialog(
                                    context = this@RecordActivity,
                                    title = string(R.string.title_record_permission_dialog),
                                    content = string(R.string.content_record_permission_dialog),
                                    rightText = string(R.string.go_to_settings),
                                    rightAction = {
                                        XXPermissions.startPermissionActivity(this@RecordActivity, permissions)
                                    }
                                ).show()
                            }
                        }
                    }
                })
            }
        }
        // The album button opens the editor with no video_path extra, unlike the path taken after
        // recording.
        ivAlbum.click {
            AnalysisHelper.logEvent("Edit_Profile_My_video_Album_Page_View")
            startActivity(Intent(this, EditVideoActivity::class.java))
        }

        initCamera()
        EventBusHelper.register(this)
    }

    /**
     * Each part runs only if its permissions are already granted: the camera opens with camera and
     * audio, and the album thumbnail refreshes with storage. Calling it from onResume reopens the
     * camera after a return from the settings page.
     */
    private fun doGrantedAction() {
        PermissionHelper.isGranted(this, videoPermissions) {
            cv.open()
        }
        PermissionHelper.isGrantedStorage(this) {
            queryAlbumVideos()
        }
    }

    override fun onResume() {
        super.onResume()
        doGrantedAction()
    }

    /**
     * Takes only the first row of the DATE_MODIFIED descending order. With no videos, imageUri
     * stays Uri.EMPTY and the placeholder is shown.
     */
    private fun queryAlbumVideos() {
        var imageUri = Uri.EMPTY

        contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.ImageColumns._ID),
            null,
            null,
            "${MediaStore.Images.ImageColumns.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)

            Flog.d("Found ${cursor.count} images")
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                imageUri =
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                break
            }
        }

        // The 2dp dimension is used as the thumbnail's corner radius.
        val albumImageSize = dimen(com.ralrofen.common.R.dimen.size_2dp)
        ivAlbum.load(
            imageUri,
            "option_corner",
            placeholder = R.drawable.icon_record_video_placeholder,
            error = R.drawable.icon_record_video_placeholder,
            radius = albumImageSize,
        )
    }

    private fun showRecordTip(show: Boolean = true) {
        if (show) {
            // Showing the tip waits 400 ms, but hiding it is immediate.
            ivRecord.postDelayed({
                popupRecord.visible()
            }, 400)
        } else {
            popupRecord.gone()
        }
    }

    private fun initCamera() {
        cv.setLifecycleOwner(this)
        cv.mode = Mode.VIDEO
        cv.addCameraListener(object : CameraListener() {
            override fun onCameraError(exception: CameraException) {
                Flog.d(TAG, "onCameraError ${exception.reason}")

                ToastUtils.textToast("camera error ${exception.reason}.")
                // showMinTip is false so a camera failure does not also show the too-short
                // message.
                stopRecord(showMinTip = false)
            }

            // 录像开始
            override fun onVideoRecordingStart() {
                Flog.d(TAG, "onVideoRecordingStart")
                // startTime is only used for the duration log in onVideoRecordingEnd.
                startTime = System.currentTimeMillis()
                startRecord()
            }

            // 录像结束
            override fun onVideoRecordingEnd() {
                Flog.d(TAG, "onVideoRecordingEnd, ${System.currentTimeMillis() - startTime}")
                stopRecord()
            }

            override fun onVideoTaken(result: VideoResult) {
                Flog.d(TAG, "onVideoTaken, recordedTime=$recordedTime")
                goToEdit()
            }
        })
    }

    private fun stopRecord(showMinTip: Boolean = true) {
        // Example: minDuration 3 gives a 3000 ms threshold, so a recordedTime of 2500 shows the
        // too-short toast while the UI still resets below.
        val recordedEnough = (recordedTime >= minDuration * 1000)
        if (showMinTip && !recordedEnough) {
            ToastUtils.textToast(string(R.string.moment_video_at_least_x_seconds, minDuration))
        }

        timeCountDownTimer.cancel()
        isRecording = false
        // Restores the idle state that startRecord changed: start icon, rotation button visible,
        // timer text cleared.
        ivRecord.setImageDrawable(drawable(com.ralrofen.libs.R.drawable.record_start))
        ivRotation.visible()
        tvTime.text = ""
    }

    private fun startRecord() {
        isRecording = true
        showRecordTip(false)
        // The rotation button is hidden while recording, so the camera facing cannot be switched
        // mid-take.
        ivRotation.gone()
        ivRecord.setImageDrawable(drawable(com.ralrofen.libs.R.drawable.record_stop))
        timeCountDownTimer.start()
    }

    private fun goToEdit() {
        // First check uses recordedTime; a short take only brings the tip back, and no message
        // appears here because stopRecord has already shown one.
        if (recordedTime < minDuration * 1000) {
            showRecordTip(true)
        } else {
            // Second check reads the real duration from the file. If the metadata is missing, the
            // duration counts as 0 and the take is rejected with a toast.
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(videoPath)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            retriever.release()
            Flog.d(TAG, "durationStr=$durationStr")
            // Example: minDuration 3 and a file reporting "2800" gives 2800 < 3000, so the editor
            // is not opened.
            if ((durationStr?.toLong() ?: 0) < minDuration * 1000) {
                ToastUtils.textToast(string(R.string.moment_video_at_least_x_seconds, minDuration))
                return
            }

            startActivity(Intent(this, EditVideoActivity::class.java).apply {
                putExtra("video_path", videoPath)
            })

            showRecordTip(true)
        }
    }

    /**
     * Runs on the main thread because it finishes the activity; both subscribers close the screen
     * whatever the event holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun closePage(event: CloseRecordActivityEvent) {
        finish()
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching an activity that is
        // being destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
