package com.ralrofen.libs.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.ralrofen.libs.BaseApplication
import java.io.File
import java.io.FileOutputStream

object Storage {

    /** Copies the content behind [uri] into [file], replacing what it held. */
    @JvmStatic
    fun copyUriToFile(context: Context, uri: Uri, file: File) {
        file.parentFile?.mkdirs()
        val input = context.contentResolver.openInputStream(uri)
            ?: throw java.io.FileNotFoundException("Cannot open $uri")
        input.use { source ->
            FileOutputStream(file).use { target -> source.copyTo(target) }
        }
    }

    /**
     * Writes [bitmap] as a JPEG into the app's image cache folder and returns the file's path, or
     * an empty string when there is no bitmap.
     */
    @JvmStatic
    fun saveImage(bitmap: Bitmap?): String {
        bitmap ?: return ""
        val context = BaseApplication.gContext
        val dir = File(context.externalCacheDir ?: context.cacheDir, "images")
        dir.mkdirs()
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
        return file.absolutePath
    }
}
