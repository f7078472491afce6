package com.ralrofen.moment.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.ralrofen.common.data.entity.AwsStorageEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.event.UploadMomentEvent
import io.reactivex.Flowable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

/**
 * Posts the moment handed over in "moment_cache": uploads its photos one by one (each PUT to the
 * presigned address upload/awsSign hands out), then posts the
 * text, photos and hashtags (or the poll). Every step is announced with UploadMomentEvent (state 1
 * with progress, then 2 posted or 3 failed); the upload stays in [getCacheMomentList] until the
 * moments list drops it.
 */
class PostMomentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val cacheMoment = intent?.getSerializableExtra("moment_cache") as? CacheMoment
        if (cacheMoment == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        post(cacheMoment, startId)
        return START_NOT_STICKY
    }

    private fun post(cacheMoment: CacheMoment, startId: Int) {
        synchronized(cacheList) {
            if (!cacheList.list.contains(cacheMoment)) cacheList.list.add(cacheMoment)
        }
        cacheMoment.state = 1
        update(cacheMoment, 5)
        val files = cacheMoment.photoPath.map { File(it) }.filter { it.isFile }
        val attachIds = mutableListOf<String>()
        // Each photo: a presigned address from the server, then the file PUT to it (S3's place).
        val uploads: Flowable<HttpResult<AwsStorageEntity>> = Flowable.fromIterable(files.withIndex()).concatMap { (index, file) ->
            ApiService.api.getAwsSign(0, "image", file.name, file.extension, 0, 0, file.length(), file.hashCode().toString())
                .doOnNext { result ->
                    val sign = result.data ?: throw IOException(result.msg ?: "no upload address")
                    val request = Request.Builder().url(sign.s3url).put(file.asRequestBody("application/octet-stream".toMediaTypeOrNull())).build()
                    OkHttpClient().newCall(request).execute().use { if (!it.isSuccessful) throw IOException("upload failed: ${it.code}") }
                    attachIds += sign.attachId.toString()
                    update(cacheMoment, 10 + 80 * (index + 1) / files.size)
                }
        }
        uploads.toList().toFlowable()
            .concatMap {
                ApiService.api.postTimeline(
                    cacheMoment.textContent,
                    attachIds.joinToString(","),
                    cacheMoment.hashTags.joinToString(",") { it.id },
                    if (cacheMoment.voteContentList.isEmpty()) "" else JsonUtil.toJson(cacheMoment.voteContentList),
                    cacheMoment.pollLength
                )
            }
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    cacheMoment.state = 2
                    update(cacheMoment, 100)
                },
                onFailed = {
                    cacheMoment.state = 3
                    update(cacheMoment, cacheMoment.progress)
                },
                onFinish = { stopSelf(startId) }
            ))
    }

    private fun update(cacheMoment: CacheMoment, progress: Int) {
        cacheMoment.progress = progress
        EventBusHelper.post(UploadMomentEvent(cacheMoment))
    }

    /** The uploads not yet dropped from the moments list, oldest first. */
    class CacheMomentList(val list: MutableList<CacheMoment> = mutableListOf())

    companion object {
        private val cacheList = CacheMomentList()

        fun getCacheMomentList(): CacheMomentList = cacheList

        /** Posts (again) [cacheMoment]. */
        fun start(context: Context, cacheMoment: CacheMoment) {
            context.startService(Intent(context, PostMomentService::class.java).putExtra("moment_cache", cacheMoment))
        }
    }
}
