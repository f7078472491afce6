package com.ralrofen.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralrofen.libs.BaseApplication
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

/**
 * Shrinks a picture before upload: at most 1280 px on its longer side, saved as JPEG (quality 80)
 * in the app's cache folder.
 */
object ImageCompressorUtils {

    interface Callback<T> {
        fun onStart()
        fun onSuccess(result: T)
        fun onError(throwable: Throwable?)
    }

    private const val MAX_SIDE = 1280

    /** Compresses the picture at path off the main thread; the callback runs on the main thread. */
    @JvmStatic
    fun compressByCompressor(path: String, callback: Callback<in File>) {
        callback.onStart()
        Flowable.fromCallable { compress(path) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onSuccess(it) }, { callback.onError(it) })
    }

    /** The compressor of the picture at [path], or null when there is no such file. */
    fun getCompressor(path: String): Compressor? = if (File(path).exists()) Compressor(path) else null

    /** Compresses one picture on the coroutine context [get] is given. */
    class Compressor(private val path: String) {
        suspend fun get(context: kotlin.coroutines.CoroutineContext): File = kotlinx.coroutines.withContext(context) { compress(path) }
    }

    private fun compress(path: String): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= MAX_SIDE || bounds.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2
        }
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("Not a picture: $path")
        val longer = maxOf(bitmap.width, bitmap.height)
        val scaled = if (longer > MAX_SIDE) {
            val ratio = MAX_SIDE.toFloat() / longer
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), true)
        } else {
            bitmap
        }
        val out = File(BaseApplication.gContext.cacheDir, "compress_${System.currentTimeMillis()}.jpg")
        FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return out
    }
}
