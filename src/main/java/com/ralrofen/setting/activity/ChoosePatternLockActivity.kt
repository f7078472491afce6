package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route

/**
 * Sets a new pattern in place of the saved one (after the password was confirmed).
 */
@Route(path = "/setting/choose_pattern_lock")
class ChoosePatternLockActivity : LockPatternActivity() {
    override val alwaysSetNew = true
}
