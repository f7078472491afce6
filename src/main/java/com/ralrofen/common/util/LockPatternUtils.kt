package com.ralrofen.common.util

import android.content.Context
import com.ralrofen.libs.BaseApplication
import java.io.File
import java.security.MessageDigest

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

    /**
     * Saves the pattern (the cells in drawing order, 0-8 row by row), replacing any saved one.
     */
    fun saveLockPattern(pattern: List<Int>) {
        patternFile.writeBytes(patternToHash(pattern))
    }

    /**
     * Clears the saved pattern.
     */
    fun clearLock() {
        patternFile.delete()
    }

    /**
     * True when the pattern is the saved one.
     */
    fun checkPattern(pattern: List<Int>): Boolean =
        savedPatternExists() && MessageDigest.isEqual(patternFile.readBytes(), patternToHash(pattern))

    private fun patternToHash(pattern: List<Int>): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(ByteArray(pattern.size) { pattern[it].toByte() })

    companion object {
        private const val LOCK_PATTERN_FILE = "gesture.key"
    }
}
