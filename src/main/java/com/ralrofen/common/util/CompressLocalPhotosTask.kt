/*
 * Compresses each usable local photo path in turn and passes all non-null results to the callback
 * once.
 */
package com.ralrofen.common.util

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class CompressLocalPhotosTask(
    private val photos: List<String>,
    private val result: (List<File>) -> Unit
) {

    suspend fun run(scope: CoroutineScope) {
        val list = mutableListOf<File>()
        photos.forEach {
            if (it != "photo_placeHolder" && File(it).isFile) {
                // Awaited at once, so photos are compressed one after another.
                val compressor = scope.async { compressPhotoTask(it) }.await()
                if (compressor != null) {
                    list.add(compressor)
                }
            }
        }
        // Runs even when nothing was compressed.
        result.invoke(list)
    }

}
