package com.ralrofen.moment.service

import com.ralrofen.common.data.entity.AwsStorageEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.entity.CacheLuxury
import io.reactivex.Flowable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException

/**
 * Sends a luxury post: uploads its photos one by one (PUT to the presigned address of
 * upload/awsSign), then posts the text, the photos with their
 * captions and the hashtags. The result callback gets "yes" once posted, else the error text.
 */
object PostLuxuryService {

    fun postMoment(entity: CacheLuxury, result: (String) -> Unit) {
        val pictures = entity.cacheCaption.filter { File(it.path).isFile }
        if (pictures.isEmpty()) {
            result("no photo")
            return
        }
        val attachIds = mutableListOf<String>()
        // Each photo: a presigned address from the server, then the file PUT to it (S3's place).
        val uploads: Flowable<HttpResult<AwsStorageEntity>> = Flowable.fromIterable(pictures).concatMap { picture ->
            val file = File(picture.path)
            ApiService.api.getAwsSign(0, "image", file.name, file.extension, picture.width, picture.height, file.length(), file.hashCode().toString())
                .doOnNext { answer ->
                    val sign = answer.data ?: throw IOException(answer.msg ?: "no upload address")
                    val request = Request.Builder().url(sign.s3url).put(file.asRequestBody("application/octet-stream".toMediaTypeOrNull())).build()
                    OkHttpClient().newCall(request).execute().use { if (!it.isSuccessful) throw IOException("upload failed: ${it.code}") }
                    attachIds += sign.attachId.toString()
                }
        }
        uploads.toList().toFlowable()
            .concatMap {
                // One caption list per photo, in photo order: [[{x, y, text}, ...], ...].
                val captions = pictures.map { picture ->
                    picture.data.map { mapOf("xCoordinate" to it.xCoordinate, "yCoordinate" to it.yCoordinate, "hashtag" to it.hashtag) }
                }
                ApiService.api.postLuxuryTimeline(
                    entity.content,
                    attachIds.joinToString(","),
                    JsonUtil.toJson(captions),
                    entity.tags.joinToString(",") { it.id }
                )
            }
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = { result("yes") },
                onFailed = {
                    ToastUtils.textToast(it.message)
                    result(it.message ?: "failed")
                }
            ))
    }
}
