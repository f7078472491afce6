package com.ralrofen.user.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.utils.json.JsonUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Uploads the photos handed over in "photoList" (JSON list of gallery picks) as photos of album
 * "type", one request for all, and stops when the server has answered.
 */
class UploadPhotoService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val photoList = intent?.getStringExtra("photoList")
        val photos: List<GalleryModel> = photoList?.let {
            runCatching { JsonUtil.fromJson<List<GalleryModel>>(it, object : TypeToken<List<GalleryModel>>() {}.type) }.getOrNull()
        }.orEmpty()
        val files = photos.map { File(it.truePath ?: it.path) }.filter { it.isFile }
        if (files.isEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("type", intent!!.getIntExtra("type", 1).toString())
        intent.getStringExtra("PHOTO_CAPTION")?.let { builder.addFormDataPart("about", it) }
        files.forEach { builder.addFormDataPart("picture[]", it.name, it.asRequestBody("image/*".toMediaTypeOrNull())) }
        ApiService.api.uploadPicture(builder.build().parts).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onFinish = { stopSelf(startId) }))
        return START_NOT_STICKY
    }
}
