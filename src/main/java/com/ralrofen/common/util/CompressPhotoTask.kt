package com.ralrofen.common.util

import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume

/** Compresses the picture at [path] for upload; null when it cannot be read as a picture. */
suspend fun compressPhotoTask(path: String): File? = suspendCancellableCoroutine { cont ->
    ImageCompressorUtils.compressByCompressor(path, object : ImageCompressorUtils.Callback<File> {
        override fun onStart() {}
        override fun onSuccess(result: File) {
            if (cont.isActive) cont.resume(result)
        }

        override fun onError(throwable: Throwable?) {
            if (cont.isActive) cont.resume(null)
        }
    })
}
