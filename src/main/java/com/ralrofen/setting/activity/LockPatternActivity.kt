package com.ralrofen.setting.activity

import android.app.Activity
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.widget.LockPatternView

/**
 * The app lock. With a saved pattern it asks for it (opened when the app comes back to the
 * foreground) and lets the user in only with the right one; without one it sets a new pattern,
 * drawn twice.
 */
@Route(path = "/setting/setting_lock_pattern")
open class LockPatternActivity : BaseActivity() {

    private val tvTip by bind<TextView>(R.id.tvLockPatternTip)
    private val patternView by bind<LockPatternView>(R.id.lockPatternView)

    private lateinit var lockPatternUtils: LockPatternUtils

    /** The first drawing of a new pattern, waiting to be confirmed. */
    private var firstPattern: List<Int>? = null

    private var unlockMode = false

    /** True when this screen always sets a new pattern, even if one is saved. */
    protected open val alwaysSetNew = false

    override fun getLayoutId() = R.layout.activity_lock_pattern

    override fun initView() {
        lockPatternUtils = LockPatternUtils(this)
        unlockMode = !alwaysSetNew && lockPatternUtils.savedPatternExists()
        tvTip.text = string(if (unlockMode) R.string.lock_pattern_enter else R.string.lock_pattern_draw_new)
        patternView.onPatternDetected = { if (unlockMode) unlock(it) else setNew(it) }
    }

    private fun unlock(pattern: List<Int>) {
        if (lockPatternUtils.checkPattern(pattern)) {
            finish()
        } else {
            tvTip.text = string(R.string.lock_pattern_wrong)
            patternView.showWrong()
        }
    }

    private fun setNew(pattern: List<Int>) {
        val first = firstPattern
        when {
            first == null && pattern.size < MIN_CELLS -> {
                tvTip.text = string(R.string.lock_pattern_too_short, MIN_CELLS)
                patternView.showWrong()
            }
            first == null -> {
                firstPattern = pattern
                tvTip.text = string(R.string.lock_pattern_draw_again)
                patternView.clearPattern()
            }
            first == pattern -> {
                lockPatternUtils.saveLockPattern(pattern)
                ToastUtils.textToast(string(R.string.lock_pattern_saved))
                setResult(Activity.RESULT_OK)
                finish()
            }
            else -> {
                firstPattern = null
                tvTip.text = string(R.string.lock_pattern_not_match)
                patternView.showWrong()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The lock can't be closed without the pattern: back leaves the app instead.
        if (unlockMode) moveTaskToBack(true) else super.onBackPressed()
    }

    companion object {
        const val MIN_CELLS = 4
    }
}
