package com.ralrofen.module_center.discreet

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter

/** The icon picker's grid: three icons a row. */
class IconsLayoutManager(context: Context) : GridLayoutManager(context, 3)

/** The items an adapter lists, in their order (the icon picker reads its icons so). */
internal fun <T> BaseQuickAdapter<T, *>.getData(): MutableList<T> = data
