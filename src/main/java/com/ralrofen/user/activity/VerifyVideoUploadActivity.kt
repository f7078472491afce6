/*
 * Copies a picked video into the app cache, reads its cover frame, size and duration, uploads it
 * through UploadVideoHelper, then sends the returned attachment ids to the verifyPhotoByVideo
 * request. initView reads the intent extras, starts a progress animation and calls uploadVideo
 * before it registers the upload callback. That order works because the launched coroutine
 * suspends at the IO copy, so the callback is set before upload() runs on the main thread. The
 * outcome is shown by toggling three panels: uploading, success and fail. The back button is
 * hidden only while the verify request is running.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.animation.ValueAnimator
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.FileUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Storage
import com.ralrofen.user.R
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Route(path = "/user/VerifyVideoUpload")
class VerifyVideoUploadActivity : BaseActivity() {

    private val cpvProgress: CircleProgressView by bind(R.id.cpvProgress)
    private val tvProgress: TextView by bind(R.id.tvProgress)
    private val clUploading: View by bind(R.id.clUploading)
    private val clUploadSuccess: View by bind(R.id.clUploadSuccess)
    private val clUploadFail: View by bind(R.id.clUploadFail)
    private val tvProgressTip: View by bind(R.id.tvProgressTip)
    private val btnSearchMember: View by bind(R.id.btnSearchMember)

    private var videoUri: Uri? = null
    private var videoDuration: Long = 0L
    private var videoPath: String = ""
    private var openFrom = ""
    private var verifyKey=""

    private val uploadVideoHelper = UploadVideoHelper(this)

    /**
     * Uses the external cache directory, or the internal cache when that is null, plus a record
     * subfolder; each upload attempt writes a new UUID-named mp4 here.
     */
    private val recordPath: String =
        (BaseApplication.gContext.externalCacheDir ?: BaseApplication.gContext.cacheDir).absolutePath + "/record/"
    override fun getLayoutId() = R.layout.activity_verify_video_upload

    /**
     * Assigned in initView; verifyVideo hides it, and it is shown again on both verify outcomes
     * and on upload failure.
     */
    private lateinit var leftBtnView:View
    override fun initView() {
        leftBtnView =toolbar.left(com.ralrofen.common.R.drawable.icon_back).apply {
            click {
                finish()
            }
        }
        toolbar.center(getString(R.string.verify_video))

        // The ring runs from 0 to 100, but startProgressAnim only drives it to 95, so it never
        // shows completion on its own.
        cpvProgress.setMaxProgress(100f)
        cpvProgress.setCurrentProgress(0f)
        startProgressAnim()

        // Without a "uri" extra uploadVideo does nothing, and the uploading panel stays on screen.
        // Any "videoPath" extra is replaced by the path of the cached copy.
        videoUri = intent.getParcelableExtra("uri")
        videoDuration = intent.getLongExtra("duration", 0L)
        videoPath= intent.getStringExtra("videoPath")?:""
        openFrom = intent.getStringExtra("open_from")?:""
        verifyKey= intent.getStringExtra("verify_key") ?: ""
        uploadVideo()
        initListener()

        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
            }

            // A non-empty video attachment id moves the flow on to verification; an empty one
            // switches straight to the fail panel.
            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                Log.e("打印-->","打印->"+entity.coverUrl)
                if (entity.videoAttachId.isNotEmpty()) {
                    verifyVideo(entity.videoAttachId, entity.coverAttachId)
                } else {
                    clUploadFail.visible()
                    clUploading.gone()
                }
            }

            override fun onFailed(e: Exception) {
                clUploadFail.visible()
                clUploading.gone()
                leftBtnView.visible()
            }
        })
    }
    private fun initListener() {
        findViewById<View>(R.id.btnSearchMember).click {
        }

        // Closes the screen without setting a result code, unlike onBackPressed.
        findViewById<View>(R.id.tvMaybeLater).click {
            finish()
        }

        // Retry resets the ring and panels, then repeats the whole copy and upload, which writes a
        // fresh cache file under a new UUID.
        findViewById<View>(R.id.btnTryAgain).click {
            cpvProgress.setCurrentProgress(0f)
            startProgressAnim()

            clUploadFail.gone()
            clUploading.visible()

            uploadVideo()
        }
    }
    private fun verifyVideo(videoAttachId: String, coverAttachId: String) {
        leftBtnView.gone()
        // Logged-in users send only the two attachment ids; otherwise the verify_key extra is
        // added as "key", and it is an empty string when the extra is absent.
        val param = if (UserManager.getInstance().isLogin()) {
            HttpParam.valueOf(
                "videoId" to videoAttachId,
                "videoCoverId" to coverAttachId
            )
        } else {
            HttpParam.valueOf(
                "videoId" to videoAttachId,
                "videoCoverId" to coverAttachId,
                "key" to verifyKey
            )
        }

        ApiService.api
            .verifyPhotoByVideo(param)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this@VerifyVideoUploadActivity,
                    success = {
                        FirebaseAnalytics.getInstance(this).logEvent("Verifications_video_Upload",null)
                        if (openFrom == "Verify pop") {
                            AnalysisHelper.logEvent("Verify_Pop_Submit_Success")
                        }
                        verifySuccessAction()
                        leftBtnView.visible()
                    }, failure = {
                        verifyFailAction(it.message ?: "")
                        leftBtnView.visible()
                    })
            )
    }
    private fun verifyFailAction(message: String) {
        clUploadFail.visible()
        clUploading.gone()
        ToastUtils.textToast(message)
    }
    private fun verifySuccessAction() {
        // Updates the cached user in place, setting verified to 2 and canSendVerifyPhoto to 0,
        // before posting VerifyIdSuccessEvent so that listeners see the new values.
        UserManager.getInstance().user?.apply {
            verified = 2
        }
        UserManager.getInstance().user?.apply {
            canSendVerifyPhoto = 0
        }
        EventBusHelper.post(VerifyIdSuccessEvent())
        clUploadSuccess.visible()
        // For logged-out users the success panel is shown without its tip and search button.
        if (!UserManager.getInstance().isLogin()) {
            tvProgressTip.gone()
            btnSearchMember.gone()
        }
        clUploading.gone()
    }
    private fun uploadVideo() {
        this.videoUri?.let {
            // Exceptions from copying or reading metadata are printed here, show the fail screen
            // and do not reach the app's crash handler.
            val handler = CoroutineExceptionHandler { _, throwable ->
                println("CoroutineExceptionHandler caught: $throwable")
                clUploadFail.visible()
                clUploading.gone()
            }
            lifecycleScope.launch(handler) {
                FileUtils.createOrExistsDir(recordPath)
                val fileName = recordPath + UUID.randomUUID() + ".mp4"

                // Copy the picked video into the cache before reading its metadata
                val retriever = withContext(Dispatchers.IO) {
                    Storage.copyUriToFile(baseContext, it, File(fileName))
                    videoPath = fileName
                    MediaMetadataRetriever().apply {
                        try {
                            setDataSource(videoPath)
                        } catch (e: Exception) {
                            release()
                            throw e
                        }
                    }
                }
                try {
                    // May be null when no frame can be decoded, in which case no cover is set.
                    val bitmap = retriever.frameAtTime
                    val durationStr =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    val width =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            ?.toInt() ?: 0
                    val height =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            ?.toInt() ?: 0
                    // Converts milliseconds to whole seconds with integer division, so 12345 ms
                    // gives 12.
                    val duration = (durationStr?.toInt() ?: 0) / 1000L

                    bitmap?.let { bm -> uploadVideoHelper.setCover(bm) }
                    uploadVideoHelper.setVideo(videoPath, duration, width, height)
                    uploadVideoHelper.upload()
                } finally {
                    retriever.release()
                }
            }
        }
    }


    private fun startProgressAnim() {
        // Animates from 0 to 95 over 3000 ms, updating the ring and the label, for example "47%"
        // at value 47.8, since toInt truncates.
        val percentageAnimator = ValueAnimator.ofFloat(0f, 95f).apply {
            setDuration(3000)
            addUpdateListener {
                val value = it.animatedValue as Float
                cpvProgress.setCurrentProgress(value)
                tvProgress.text = "${value.toInt()}%"
            }
        }
        percentageAnimator.start()
    }

    override fun onBackPressed() {
        // Reports result code -3 to the caller; the toolbar back button and "maybe later" only
        // finish the screen.
        setResult(-3)
        finish()
    }

}
