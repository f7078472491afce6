/*
 * Sends image paths to the "/common/editPhoto2" route through ARouter once the base permission
 * step passes. The paths come from one of three setters, and the result callback is kept on the
 * shared PickerConfigManager.
 */
package com.ralrofen.common.picker

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.common.widget.gallery.GalleryModel

/**
 * @description 编辑图片
 */
class EditPhotoProvider(context: Context) : BasePickerProvider<List<ImageClipData>>(context) {
    private var paths: List<String>? = null

    override fun goActivity() {
        // If no paths were set, or the list is empty, nothing is launched.
        if (paths.isNullOrEmpty()) return
        val path = ArrayList<String>()
        // Paths are sent in reverse order, so ["a", "b", "c"] becomes ["c", "b", "a"].
        path.addAll(paths!!.reversed())
        ARouter.getInstance().build("/common/editPhoto2")
            .withStringArrayList("edit_photo_paths", path).navigation()
    }

    override fun onResult(result: (List<ImageClipData>) -> Unit): BasePickerProvider<List<ImageClipData>> {
        PickerConfigManager.instance.onEditCallback = result
        return this
    }

    fun setImagePath(vararg paths: String): EditPhotoProvider {
        this.paths = paths.toList()
        return this
    }

    fun setImagePathList(paths: List<String>): EditPhotoProvider {
        this.paths = paths
        return this
    }

    fun setImagePath(paths: List<GalleryModel>): EditPhotoProvider {
        // Models with hasCrop set are dropped, and a null truePath becomes an empty string.
        this.paths = paths.filter { !it.hasCrop }.map { it.truePath ?: "" }
        return this
    }

}
