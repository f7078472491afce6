package com.ralrofen.common.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Compresses pictures one after another (off the main thread) before an upload. Paths that are
 * empty or not pictures are left out. The callbacks run on the main thread, and not at all once
 * [owner] is destroyed.
 */
class CompressorPhoto {

    /** Hands the compressed files, in the order of [paths], to [onFinish]. */
    fun start(owner: LifecycleOwner?, paths: List<String?>, onFinish: (List<File>) -> Unit) {
        val files = mutableListOf<File>()
        val todo = paths.filterNot { it.isNullOrEmpty() }.map { it!! }
        fun next(index: Int) {
            if (owner != null && owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
            if (index >= todo.size) {
                onFinish(files)
                return
            }
            ImageCompressorUtils.compressByCompressor(todo[index], object : ImageCompressorUtils.Callback<File> {
                override fun onStart() {}

                override fun onSuccess(result: File) {
                    files += result
                    next(index + 1)
                }

                override fun onError(throwable: Throwable?) = next(index + 1)
            })
        }
        next(0)
    }

    /** Like [start], but hands over a multipart form with one "file" part per compressed picture. */
    fun startByBody(owner: LifecycleOwner?, paths: List<String?>, onFinish: (MultipartBody.Builder) -> Unit) {
        start(owner, paths) { files ->
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            files.forEach {
                builder.addFormDataPart("file", it.name, it.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
            }
            onFinish(builder)
        }
    }
}
