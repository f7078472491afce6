package com.ralrofen.user.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Uploads the photos handed over in "photoList" (JSON list of gallery picks; a file path, or an
 * address for photos taken from another platform) to album "type" (1 public, 2 private, 5/9
 * luxury, 12 pet, other values public), one photo a request. After each photo it posts an
 * [UploadPhotoStatusEvent] tagged with "open_from", and for each photo stored a
 * [PhotoUploadSuccessEvent] (with "albumId" for a custom album) once the cached user holds it.
 */
class UploadPhotoService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val photos: List<GalleryModel> = intent?.getStringExtra("photoList")?.let {
            runCatching { JsonUtil.fromJson<List<GalleryModel>>(it, object : TypeToken<List<GalleryModel>>() {}.type) }.getOrNull()
        }.orEmpty().filter { !(it.truePath ?: it.path).isNullOrEmpty() }
        if (intent == null || photos.isEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        upload(intent, photos, 0, startId)
        return START_NOT_STICKY
    }

    private fun upload(intent: Intent, photos: List<GalleryModel>, index: Int, startId: Int) {
        val type = intent.getIntExtra("type", 1)
        val openFrom = intent.getStringExtra("open_from").orEmpty()
        val showError = intent.getBooleanExtra("showError", true)
        if (index >= photos.size) {
            stopSelf(startId)
            return
        }
        val source = photos[index].truePath ?: photos[index].path
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("photoType", type.toString())
        intent.getStringExtra("PHOTO_CAPTION")?.let { builder.addFormDataPart("about", it) }
        if (source.startsWith("http")) {
            builder.addFormDataPart("isUrl", "1").addFormDataPart("url", source)
        } else {
            val file = File(source)
            builder.addFormDataPart("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        }
        ApiService.api.uploadPicture(builder.build().parts).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { list ->
                list.forEach { photo -> keep(photo, type, intent.getIntExtra("albumId", -1)) }
                EventBusHelper.post(UploadPhotoStatusEvent(index + 1, photos.size, openFrom = openFrom))
                upload(intent, photos, index + 1, startId)
            }, onFailed = {
                EventBusHelper.post(UploadPhotoStatusEvent(index, photos.size, true, showError, openFrom))
                stopSelf(startId)
            }))
    }

    /** Adds the new photo to the cached user's album, then tells the screens. */
    private fun keep(photo: PhotoEntity, type: Int, albumId: Int) {
        UserManager.getInstance().user?.let { user ->
            when (type) {
                2 -> user.privateAlbum.add(photo)
                5, 9 -> user.luxuryAlbum.add(photo)
                12 -> user.petAlbum.add(photo)
                15 -> Unit
                else -> {
                    if (user.photos.isEmpty()) {
                        photo.avatar = true
                        user.avatar = photo.url
                    }
                    user.photos.add(photo)
                }
            }
        }
        EventBusHelper.post(PhotoUploadSuccessEvent(photo, type, albumId))
    }
}
