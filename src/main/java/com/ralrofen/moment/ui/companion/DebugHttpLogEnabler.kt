/*
 * Turns on HTTP logging through DebugInit only when AppUtil reports a debug build.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.libs.utils.AppUtil
import unnamed.DebugInit

object DebugHttpLogEnabler : () -> Unit {
    override fun invoke() {
        if (AppUtil.isDebug()) {
            DebugInit.enableHttpLog(true)
        }
    }
}
