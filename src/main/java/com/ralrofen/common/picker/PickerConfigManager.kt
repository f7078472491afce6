/*
 * One lazily created shared instance holds a single edit callback and a single choose callback.
 * Setting either one replaces the earlier one, and release() clears both.
 */
package com.ralrofen.common.picker

import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.libs.gallery.entity.AssetEntity

class PickerConfigManager {
    var onEditCallback: ((List<ImageClipData>) -> Unit)? = null
    var onChooseCallback: ((List<AssetEntity>) -> Unit)? = null

    fun release() {
        onEditCallback = null
        onChooseCallback = null
    }

    companion object {
        val instance: PickerConfigManager by lazy {
            PickerConfigManager()
        }
    }
}
