package com.ralrofen.setting.activity

import android.widget.Button
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

/**
 * Shown after sign-in when the app needs a lock pattern and none is saved: the user sets one, then
 * goes on to the main page.
 */
@Route(path = "/setting/lock_pattern_guide")
class LockPatternGuideActivity : BaseActivity() {

    private val btnSet by bind<Button>(R.id.btnLockPatternSet)

    override fun getLayoutId() = R.layout.activity_lock_pattern_guide

    override fun initView() {
        btnSet.click { go("/setting/setting_lock_pattern", this) }
    }

    override fun onResume() {
        super.onResume()
        // Back from the pattern screen with a pattern saved: on to the main page.
        if (LockPatternUtils(this).savedPatternExists()) {
            go("/main/mainTab", this)
            finish()
        }
    }
}
