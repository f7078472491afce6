/*
 * Hosts a PrivateNoteFragment in the frame container under a back-button toolbar. Tapping the
 * title asks the fragment to scroll its list back to the top.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.PrivateNoteFragment
import android.widget.TextView

@Route(path = "/setting/private_note")
class PrivateNoteActivity : BaseActivity() {
    /**
     * Reuses the fragment the manager already holds in the container, for example after
     * recreation, so a second copy is not created.
     */
    private val fragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? PrivateNoteFragment ?: PrivateNoteFragment()
    }
    private val tvTitle: TextView by bind(R.id.tvTitle)

    override fun getLayoutId(): Int {
        return R.layout.activity_framelayout
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        tvTitle.click { fragment.goListTop() }
        // The fragment is added only when it is not attached yet. The commit runs immediately and
        // is permitted even after the state has been saved.
        if (!fragment.isAdded) supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment)
            .commitNowAllowingStateLoss()
    }
}
