/*
 * Opens the "/common/gallery" route with a selection limit, optional preselected assets and the
 * allowed type codes, after the base class's permission step. The setters are chained builder
 * calls and must come before start(). The result callback is stored on the shared
 * PickerConfigManager, not on this object.
 */
package com.ralrofen.common.picker

import android.content.Context
import com.ralrofen.common.router.go
import com.ralrofen.libs.gallery.entity.AssetEntity

class ChooseMediaProvider(context: Context, val type: Int? = null) : BasePickerProvider<List<AssetEntity>>(context) {
    private var maxSelect = 1
    private var selectedAssets: ArrayList<AssetEntity>? = null
    override fun goActivity() {
        // With no type given, both codes 1 and 2 are sent; a type of 3 sends only [3].
        val selectedAssetTypeList = if (type == null) arrayListOf(
            1,
            2
        ) else arrayListOf(type)
        "/common/gallery".go {
            withBoolean("text_show", false)
                .withBoolean("show_bottom_tip", false)
                .withInt("max_selected_size", maxSelect)
                .apply {
                    // Preselected assets are added only after setSelectedAssets has been called.
                    selectedAssets?.apply {
                        withParcelableArrayList("selected_assets", this)
                    }
                }.withIntegerArrayList("select_type", selectedAssetTypeList)
                .withBoolean("trimmable", true)
        }
    }

    override fun onResult(result: (List<AssetEntity>) -> Unit): BasePickerProvider<List<AssetEntity>> {
        PickerConfigManager.instance.onChooseCallback = result
        return this
    }

    fun setMaxSelect(count: Int): ChooseMediaProvider {
        maxSelect = count
        return this
    }

    fun setSelectedAssets(list: List<AssetEntity>): ChooseMediaProvider {
        this.selectedAssets = ArrayList(list)
        return this
    }
}
