package com.ralrofen.libs.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** Shows every view in [views] when [visible] is true, otherwise hides them (GONE). Nulls are skipped. */
fun visibleViews(visible: Boolean, vararg views: View?) {
    val visibility = if (visible) View.VISIBLE else View.GONE
    views.forEach { it?.visibility = visibility }
}

/**
 * Copies this file into the device's picture gallery as [fileName], in the album [albumName]
 * (Pictures/<albumName>). Returns the new image's content Uri, or null when the copy failed.
 * On Android 10+ it goes through MediaStore (no storage permission needed); before that it is
 * written under the public Pictures folder and handed to the media scanner.
 */
fun File.copyToAlbum(context: Context, fileName: String, albumName: String): Uri? {
    if (!exists() || !isFile) return null
    val mimeType = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
        ?: "image/jpeg"
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        copyThroughMediaStore(context, fileName, albumName, mimeType)
    } else {
        copyToPublicPictures(context, fileName, albumName, mimeType)
    }
}

/** `copyToAlbum(file, context, name, album)` form of [File.copyToAlbum]. */
@JvmName("copyToAlbumOf")
fun copyToAlbum(file: File, context: Context, fileName: String, albumName: String): Uri? =
    file.copyToAlbum(context, fileName, albumName)

private fun File.copyThroughMediaStore(context: Context, fileName: String, albumName: String, mimeType: String): Uri? {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + albumName)
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val uri = try {
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } catch (e: Exception) {
        null
    } ?: return null
    return try {
        val output = resolver.openOutputStream(uri) ?: throw IllegalStateException("No output stream for $uri")
        output.use { out -> FileInputStream(this).use { it.copyTo(out) } }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        uri
    } catch (e: Exception) {
        // A half-written entry would show as a broken image; remove it.
        try {
            resolver.delete(uri, null, null)
        } catch (ignored: Exception) {
        }
        null
    }
}

@Suppress("DEPRECATION")
private fun File.copyToPublicPictures(context: Context, fileName: String, albumName: String, mimeType: String): Uri? {
    return try {
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName)
        if (!album.exists() && !album.mkdirs()) return null
        val target = File(album, fileName)
        FileInputStream(this).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
        Uri.fromFile(target)
    } catch (e: Exception) {
        null
    }
}
