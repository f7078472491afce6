package com.ralrofen.blog.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.ralrofen.blog.entity.CacheBlog
import com.ralrofen.blog.event.UploadBlogEvent
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.utils.EventBusHelper
import io.reactivex.Flowable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Posts (or, with a blogId, saves the edit of) the blog post handed over in "blog_cache": uploads
 * its local photos one by one, then sends the post. Every step is announced with UploadBlogEvent
 * (state 1 with progress, then 2 posted or 3 failed); the upload stays in [cacheBlogList] until
 * the blog list drops it.
 */
class PostBlogService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val cacheBlog = intent?.getSerializableExtra("blog_cache") as? CacheBlog
        if (cacheBlog == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        post(cacheBlog, startId)
        return START_NOT_STICKY
    }

    private fun post(cacheBlog: CacheBlog, startId: Int) {
        synchronized(cacheBlogList) {
            val index = cacheBlogList.list.indexOf(cacheBlog)
            if (index > -1) cacheBlogList.list[index] = cacheBlog else cacheBlogList.list.add(cacheBlog)
        }
        cacheBlog.state = 1
        update(cacheBlog, 5)
        // Photos already on the server (an edited post) keep their attach ids; local files are
        // uploaded first.
        val files = cacheBlog.photoPath.map { File(it) }.filter { it.isFile }
        val attachIds = cacheBlog.attachId.split(",").filter { it.isNotBlank() }.toMutableList()
        val uploads: Flowable<HttpResult<List<PhotoEntity>>> = Flowable.fromIterable(files.withIndex()).concatMap { (index, file) ->
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
            ApiService.api.uploadFile(listOf(part)).doOnNext { result ->
                result.data?.forEach { attachIds += it.attachId.ifEmpty { it.id } }
                update(cacheBlog, 10 + 80 * (index + 1) / files.size)
            }
        }
        uploads.toList().toFlowable()
            .concatMap {
                ApiService.api.postBlog(
                    cacheBlog.blogId,
                    cacheBlog.title,
                    cacheBlog.content,
                    cacheBlog.youtubeUrl,
                    attachIds.joinToString(","),
                    cacheBlog.hashTagId,
                    cacheBlog.pollOptions
                )
            }
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    cacheBlog.state = 2
                    update(cacheBlog, 100)
                },
                onFailed = {
                    cacheBlog.state = 3
                    update(cacheBlog, cacheBlog.progress)
                },
                onFinish = { stopSelf(startId) }
            ))
    }

    private fun update(cacheBlog: CacheBlog, progress: Int) {
        cacheBlog.progress = progress
        EventBusHelper.post(UploadBlogEvent(cacheBlog))
    }

    /** The uploads not yet dropped from the blog list, oldest first. */
    class CacheBlogList(val list: MutableList<CacheBlog> = mutableListOf())

    companion object {
        val cacheBlogList = CacheBlogList()

        /** Posts [cacheBlog] again after a failed upload. */
        fun resend(context: Context, cacheBlog: CacheBlog) {
            context.startService(Intent(context, PostBlogService::class.java).putExtra("blog_cache", cacheBlog))
        }
    }
}
