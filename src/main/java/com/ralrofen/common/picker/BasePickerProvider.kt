/*
 * Base for picker providers: start() calls PermissionHelper.requestByPhoto with the context and
 * runs the subclass's goActivity inside its callback.
 */
package com.ralrofen.common.picker

import android.content.Context
import com.ralrofen.common.util.PermissionHelper

/**
 * @description 图片选择基类
 */
abstract class BasePickerProvider<T>(val context: Context) : MediaPickerInterface<T> {

    protected abstract fun goActivity()

    override fun start() {
        PermissionHelper.requestByPhoto(context) {
            goActivity()
        }
    }
}
