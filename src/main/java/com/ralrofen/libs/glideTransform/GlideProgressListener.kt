package com.ralrofen.libs.glideTransform

/**
 * Receives the download progress of an image, from 0 to 100.
 */
interface GlideProgressListener {
    fun onProgress(progress: Int)
}
