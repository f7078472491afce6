package com.ralrofen.common.util

import android.content.Context
import com.ralrofen.libs.BaseApplication
import java.io.File

/**
 * The app lock pattern, kept (hashed) in a private file of the app.
 */
class LockPatternUtils(context: Context?) {

    private val patternFile =
        File((context ?: BaseApplication.gContext).filesDir, LOCK_PATTERN_FILE)

    /**
     * True when a pattern has been saved.
     */
    fun savedPatternExists(): Boolean = patternFile.exists() && patternFile.length() > 0

    companion object {
        private const val LOCK_PATTERN_FILE = "gesture.key"
    }
}
