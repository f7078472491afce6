/*
 * Drives the camera screen's bottom controls: a photo/video mode switch, the shutter and record
 * buttons, a circular recording progress, and an after-shot preview with cancel and use actions.
 * Taps are forwarded to a host through the Actions listener. The host sends back elapsed recording
 * time through updateVideoProgress and ends a shot with stopRecord or stopCapture. selectedCapture
 * and selectedVideo reset the whole control set for their mode and reposition the two mode labels
 * inside the constants layout. Entering video mode first requires microphone permission.
 */
package com.ralrofen.common.activity.gallery

import android.Manifest
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.UIHelper
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult

class CameraButton
@JvmOverloads
constructor(
    mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    ConstraintLayout(mContext, attrs, defStyleAttr, defStyleRes) {

    private val captureText: TextView by bind(R.id.captureText)
    private val captureBtn: Button by bind(R.id.capture)
    private val videoProgress: CircleProgressView by bind(R.id.videoProgress)
    private val videoBtn: Button by bind(R.id.videoBtn)
    private val videoStopBtn: Button by bind(R.id.videoStopBtn)
    private val videoText: TextView by bind(R.id.videoText)
    private val videoTime: TextView by bind(R.id.videoTime)
    private val constants: ConstraintLayout by bind(R.id.constants)
    private val tvContent: TextView by bind(R.id.tvContent)
    private val popupRecord: View by bind(R.id.popupRecord)
    private val cancel: TextView by bind(R.id.reverse)
    private val done: TextView by bind(R.id.done_step)
    private val videoView: VideoView by bind(R.id.video_preview)
    private val imagePreview: ImageView by bind(R.id.image_preview)
    private val previewMask: View by bind(R.id.previewMask)
    private val viewBottomLine: View by bind(R.id.view_bottom_line)
    // Stays null until setActionListener is called; every forwarded call uses a safe call, so
    // earlier taps change only the UI.
    private var actions: Actions? = null
    // Set by showVideoOrCapture; decides whether the other mode's label is offered next to the
    // active one.
    private var showVideo = true
    private var showCapture = true
    // Held in seconds and compared against milliseconds by multiplying by 1000.
    private var minDuration = 10
    private var isSelectedCapture = true

    interface Actions {
        fun capture()
        fun changeVideo()
        fun changeCapture()
        fun recordVideo()
        fun recordEnd()
        fun doneVideo()
        fun doneImage()
    }

    init {
        // Inflation must come before the click handlers below, because they attach to views from
        // this layout.
        UIHelper.inflate(context, R.layout.activity_camera_button, this)
        captureText.click {
            selectedCapture()
            actions?.changeCapture()
        }
        captureBtn.click { actions?.capture() }

        // Once recording starts, the stop button is shown disabled until updateVideoProgress
        // reports minDuration reached. captureText is hidden so the mode cannot be switched
        // mid-recording.
        videoBtn.click {
            actions?.recordVideo()
            videoBtn.gone()
            videoStopBtn.visible()
            videoStopBtn.setEnabled(false)
            videoText.setEnabled(false)
            captureText.gone()
        }
        videoStopBtn.click {
            actions?.recordEnd()
            videoStopBtn.gone()
            videoBtn.visible()
        }
        // Goes through selectedVideo, so the mode changes only after microphone permission is
        // granted.
        videoText.click { selectedVideo() }
        viewBottomLine.fixInsetsByMargin()
    }

    // When showCapture is true, capture mode is selected first even if video is also allowed; with
    // both false, selectedVideo still runs.
    fun showVideoOrCapture(showVideo: Boolean, showCapture: Boolean) {
        this.showVideo = showVideo
        this.showCapture = showCapture
        if (showCapture) {
            selectedCapture()
        } else {
            selectedVideo()
        }
    }


    fun initVideoDuration(maxDuration: Int, minDuration: Int) {
        // minDuration 5 gives "Video must be at least 5 seconds."; the value 11 is shown as 10.
        tvContent.text = String.format(
            "%s%s%s", "Video must be at least ",
            if (minDuration == 11) 10 else minDuration, " seconds."
        )
        this.minDuration = minDuration
        videoProgress.clockwise = true
        // Progress runs in milliseconds, so maxDuration 60 gives a maximum of 60000.
        videoProgress.setMaxProgress(maxDuration * 1000)
    }


    fun setActionListener(actions: Actions) {
        this.actions = actions
    }

    fun updateVideoProgress(millisSeconds: Long) {
        // With minDuration 10: at 9500 ms stop stays disabled and the popup is shown; at 10000 ms
        // stop is enabled and the popup hides.
        videoStopBtn.setEnabled(millisSeconds >= minDuration * 1000)
        popupRecord.visible(millisSeconds < minDuration * 1000)
        videoProgress.setCurrentProgress(millisSeconds)
        videoTime.visible()
        // Seconds are floored by integer division, so 9500 ms shows "9s". When minDuration is 11,
        // 600 ms is subtracted first: 11599 becomes 10999 and shows "10s", and anything under 600
        // shows "0s".
        if (minDuration == 11) {
            val currentTime = millisSeconds - 600L
            if (currentTime < 0) {
                videoTime.text = "0" + "s"
            } else {
                videoTime.text = (currentTime / 1000).toString() + "s"
            }
        } else {
            videoTime.text = (millisSeconds / 1000).toString() + "s"
        }
        // invisible rather than gone, so the label keeps its layout space while the timer is
        // displayed.
        videoText.invisible()
    }

    /**
     * Show the preview of a captured picture.
     */
    fun showImagePreview(result: PictureResult) {
        previewMask.visible()
        imagePreview.visible()
        // The mask and image view become visible at once; the bitmap arrives later in the toBitmap
        // callback.
        result.toBitmap { bitmap ->
            imagePreview.setImageBitmap(bitmap)
        }
    }

    /**
     * Show the preview of a captured video.
     */
    fun showVideoPreview(result: VideoResult) {
        previewMask.visible()
        videoView.visible()
        videoView.setVideoURI(Uri.fromFile(result.file))
        videoView.setOnPreparedListener { mp ->
            val layoutParams = videoView.layoutParams
            // Height follows the video's aspect ratio at the current width: a 1920x1080 video in a
            // 1080-wide view gets height 607.
            layoutParams.height = (videoView.width * (mp.videoHeight / mp.videoWidth.toFloat())).toInt()
            videoView.setLayoutParams(layoutParams)
            playVideo()
            result.isSnapshot
        }
    }

    // The isPlaying guard prevents restarting a running video; the completion listener restarts
    // playback, so the preview loops.
    private fun playVideo() {
        if (!videoView.isPlaying) {
            videoView.start()
            videoView.setOnCompletionListener { videoView.start() }
        }
    }

    // Switches to the video review state. The cancel and done listeners are reassigned on each
    // call because these two views are shared with stopCapture.
    fun stopRecord() {
        cancel.visible()
        cancel.click {
            if (videoView.isPlaying) videoView.stopPlayback()
            // Returning to video mode asks for microphone permission again through selectedVideo.
            selectedVideo()
        }
        done.visible()
        done.text = "USE VIDEO"
        done.click {
            // Playback is stopped before the host handles the accepted video.
            if (videoView.isPlaying) videoView.stopPlayback()
            actions?.doneVideo()
        }
        captureText.gone()
        captureBtn.gone()
        videoStopBtn.gone()
        videoProgress.gone()
        videoTime.gone()
        videoBtn.gone()
        videoText.gone()
        popupRecord.gone()
    }

    // Photo review state. Cancel returns to capture mode and notifies the host; the preview image
    // is hidden by selectedCapture, not here.
    fun stopCapture() {
        cancel.visible()
        cancel.click {
            selectedCapture()
            actions?.changeCapture()
        }
        done.visible()
        done.text = "USE PHOTO"
        done.click { actions?.doneImage() }
        captureText.gone()
        captureBtn.gone()
        videoStopBtn.gone()
        videoProgress.gone()
        videoBtn.gone()
        videoText.gone()
        popupRecord.gone()
        videoTime.gone()
    }

    // Clones the current constraints of constants and pins both sides of the view to the parent
    // with zero margins, centering it horizontally. The view must be a child of constants for
    // applyTo to move it.
    private fun setCenterConstant(id: Int) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constants)
        constraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
        constraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
        constraintSet.applyTo(constants)
    }

    // The start edge gets a 30 dp margin, and END is cleared so the view stops centering and sits
    // on the left.
    private fun setLeftConstant(id: Int) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constants)
        constraintSet.connect(
            id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID, ConstraintSet.START,
            dp2Px(30)
        )
        constraintSet.clear(id, ConstraintSet.END)
        constraintSet.applyTo(constants)
    }

    // Mirror of setLeftConstant: a 30 dp margin from the end, with START cleared.
    private fun setRightConstant(id: Int) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constants)
        constraintSet.connect(
            id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            dp2Px(30)
        )
        constraintSet.clear(id, ConstraintSet.START)
        constraintSet.applyTo(constants)
    }

    // Resets to capture mode: captureText is centered in white. When video is allowed, videoText
    // moves left in dimmed white60. All recording and preview views are hidden.
    private fun selectedCapture() {
        setCenterConstant(captureText.id)
        captureText.visible()
        captureText.setTextColor(color(R.color.white))
        captureText.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
        captureBtn.visible()
        if (showVideo) {
            setLeftConstant(videoText.id)
            videoText.setTextColor(color(R.color.white60))
            videoText.typeface =
                ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
            videoText.setEnabled(true)
            videoText.visible()
            videoText.setEnabled(true)
        } else {
            videoText.gone()
        }
        videoBtn.gone()
        videoProgress.gone()
        videoStopBtn.gone()
        popupRecord.gone()

        cancel.gone()
        done.gone()
        imagePreview.gone()
        previewMask.gone()
        videoView.gone()
        videoTime.gone()
    }

    // status runs only when every requested permission is granted.
    private fun requestAudio(status: () -> Unit) {
        XXPermissions.with(context)
            .permission(Manifest.permission.RECORD_AUDIO)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        status()
                    }
                }

                // On denial, status never runs, so the current mode stays as it was. The dialog's
                // positive button opens the app's permission settings.
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                    CustomAlertDialog2(context) {
                        setTitle(string(R.string.permission_microphone_title))
                        setContent(
                            string(
                                R.string.permission_camera_and_microphone_content,
                                string(R.string.app_name)
                            )
                        )
                        setPositiveButton(CustomAlertDialog2.ActionButton().apply {
                            setText(string(R.string.label_allow))
                            setClick {
                                PermissionFactor.goToSettingAccessPermission(context)
                            }
                        })
                        setUppercase(true)
                    }.show()
                }

            })
    }

    // Everything in the block runs only after the audio grant; changeVideo is forwarded before the
    // UI changes. The progress ring is reset to 0 for a new take.
    private fun selectedVideo() = requestAudio {
        actions?.changeVideo()
        setCenterConstant(videoText.id)
        videoText.visible()
        videoBtn.visible()
        videoProgress.visible()
        videoProgress.setCurrentProgress(0f)
        popupRecord.visible()
        videoText.setTextColor(color(R.color.white))
        videoText.typeface =
            ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)

        // When capture is allowed, captureText moves right and is dimmed to white60, mirroring
        // selectedCapture's treatment of videoText.
        if (showCapture) {
            setRightConstant(captureText.id)
            captureText.setTextColor(color(R.color.white60))
            captureText.typeface =
                ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
            captureText.setEnabled(true)
            captureText.visible()
            captureText.setEnabled(true)
        } else {
            captureText.gone()
        }
        videoTime.gone()
        captureBtn.gone()
        cancel.gone()
        done.gone()
        imagePreview.gone()
        videoView.gone()
        previewMask.gone()
    }
}
