/*
 * Uploads a local video and an optional cover bitmap, then reports the resulting ids and URLs to a
 * FileUploadCallback. Callers set the callback, video and cover first, then call upload().
 * upload() validates the input and asks the API for an AWS signing record. The video is PUT to the
 * signed URL returned in that record. The cover, if one is set, is then sent through the API's
 * file upload. uploadEntity is filled step by step and handed to onSuccess, and any failed step
 * goes to onFailed instead.
 */
package com.ralrofen.common.util

import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ConvertUtils
import com.ralrofen.common.data.entity.AwsStorageEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class UploadVideoHelper(private val lifecycleOwner: LifecycleOwner) {
    private var uploadCallback: FileUploadCallback? = null
    private var mVideoPath = ""
    private var mCover: Bitmap? = null
    private var videoDuration: Long = 0
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    /**
     * Created once per helper and never reset by upload(), so fields from a previous run stay
     * until they are overwritten.
     */
    private var uploadEntity: UploadEntity = UploadEntity()

    fun setUploadCallback(uploadCallback: FileUploadCallback) {
        this.uploadCallback = uploadCallback
    }

    fun setVideo(path: String, duration: Long, videoWidth: Int, videoHeight: Int): UploadVideoHelper {
        mVideoPath = path
        videoDuration = duration
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        return this
    }

    fun setCover(cover: Bitmap): UploadVideoHelper {
        mCover = cover
        return this
    }

    fun upload() {
        // onStart fires before validation, so input that fails validation still produces onStart
        // followed by onFailed.
        if (uploadCallback != null) uploadCallback!!.onStart()

        // The upload is rejected only when both the video path and the cover are missing; a cover
        // alone passes this check.
        if (mVideoPath.isEmpty() && mCover == null) {
            uploadCallback?.onFailed(IllegalArgumentException("没有需要上传的文件!"))
            return
        }
        getAwsSign()
    }

    /**
     *  获取到上传 aws 需要的信息
     */
    private fun getAwsSign() {
        // The extension is the text after the last dot, so "clip.mp4" gives "mp4" and a name with
        // no dot gives "". The duration is truncated to Int, and File.length() is 0 for a missing
        // file.
        val uploadFile = File(mVideoPath)
        ApiService.api.getAwsSign(
            videoDuration.toInt(),
            "video",
            uploadFile.name,
            mVideoPath.substringAfterLast('.', ""),
            videoWidth,
            videoHeight,
            uploadFile.length(),
            uploadFile.hashCode().toString()
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                    lifecycleOwner,
                    { result: AwsStorageEntity ->
                        uploadVideoToAws(result.s3url, result.attachId, result.url)
                    },
                    { e: ApiException ->
                        uploadCallback?.onFailed(e)
                        ToastUtils.textToast(e.message)
                    },
                    null,
                    { result: AwsStorageEntity ->
                        uploadEntity.videoAttachId = result.attachId.toString()
                        uploadEntity.videoUrl = result.url
                        uploadEntity.videoPath = mVideoPath
                        // The cover is uploaded only after the video fields are stored, so
                        // onSuccess carries the video and cover results together.
                        if (mCover != null) {
                            uploadCover()
                        } else {
                            uploadCallback?.onSuccess(uploadEntity)
                        }
                    }))
    }

    /**
     * 上传 aws
     */
    private fun uploadVideoToAws(s3Url: String, attachId: Int, url: String) {
        val uploadFile = File(mVideoPath)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val s = uploadFile.asRequestBody(
            "application/octet-stream".toMediaTypeOrNull()
        )
        builder.addFormDataPart("file", uploadFile.name, s)
        // The signed URL takes a PUT of the raw file bytes as the request body, typed
        // application/octet-stream.
        val request = Request.Builder().url(s3Url).put(s).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp runs callbacks on its own worker thread; relaunching in lifecycleScope on
                // Main delivers the result on the main thread and drops it once the owner is
                // destroyed.
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    uploadCallback?.onFailed(e)
                }
            }

            override fun onResponse(
                call: Call,
                response: Response
            ) {
                // The body is never read, so the response is closed at once; isSuccessful and
                // message come from the status line and are still usable afterwards.
                response.close()
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    // isSuccessful covers HTTP codes 200 to 299; any other code is reported as an
                    // IOException carrying the reason phrase.
                    if (response.isSuccessful) {
                        uploadEntity.videoAttachId = attachId.toString()
                        uploadEntity.videoUrl = url
                        uploadEntity.videoPath = mVideoPath
                        if (mCover != null) {
                            uploadCover()
                        } else {
                            uploadCallback?.onSuccess(uploadEntity)
                        }
                    } else {
                        uploadCallback?.onFailed(IOException(response.message))
                    }
                }
            }
        })
    }

    /**
     * 上传 视频封面
     */
    internal fun uploadCover() {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val bs = ConvertUtils.bitmap2Bytes(mCover)
        val body = bs.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        // The file name is "IMG_" followed by the current millisecond clock.
        builder.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), body)
        // Only the parts list is passed to the API. On success, the cover id and URL are read from
        // the first returned entry only.
        ApiService.api.uploadFile(builder.build().parts)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<PhotoEntity>>(
                    lifecycleOwner,
                    { result: List<PhotoEntity> ->
                        uploadEntity.coverAttachId = result.first().attachId
                        uploadEntity.coverUrl = result.first().url
                        uploadCallback?.onSuccess(uploadEntity)
                    },
                    { e: ApiException ->
                        uploadCallback?.onFailed(e)
                    }))
    }

    /**
     * The video fields come from the signing record and the PUT step, and the cover fields come
     * from the cover upload response.
     */
    data class UploadEntity(
        var videoAttachId: String = "",
        var videoUrl: String = "",
        var videoPath: String = "",
        var coverAttachId: String = "",
        var coverUrl: String = "")

    interface FileUploadCallback {
        fun onStart()

        fun onSuccess(entity: UploadEntity)

        fun onFailed(e: Exception)
    }
}
