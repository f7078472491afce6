package com.ralrofen.moment.service

import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.entity.CacheLuxury
import io.reactivex.Flowable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Sends a luxury post: uploads its photos one by one, then posts the text, the photos with their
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
        val uploads: Flowable<HttpResult<List<PhotoEntity>>> = Flowable.fromIterable(pictures).concatMap { picture ->
            val file = File(picture.path)
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
            ApiService.api.uploadFile(listOf(part)).doOnNext { answer ->
                attachIds += answer.data?.firstOrNull()?.let { it.attachId.ifEmpty { it.id } }.orEmpty()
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
