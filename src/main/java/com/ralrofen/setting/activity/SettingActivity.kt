/*
 * Hosts a stack of setting pages in one container, each page a fragment looked up by its route
 * string through go. The stack starts from the key_start_page extra and then follows the view
 * model's current page value. A new route is pushed and slides in. A route already on the stack
 * trims the stack back to it and slides in from the other side, and an empty route closes the
 * activity. The toolbar mirrors the view model's title, done text and done state, and hands done
 * taps to the shown fragment; back pops one page once the fragment agrees, or closes on the last
 * page.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.view.KeyEvent
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.activity.viewModels
import com.ralrofen.common.event.BackToTopSettingEvent
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.BaseSettingFragment
import com.ralrofen.setting.viewModel.SettingViewModel

@Route(path = "/setting/setting")
class SettingActivity : BaseActivity() {
    private val settingViewModel: SettingViewModel by viewModels()

    /**
     * Route strings from bottom to top; the last entry is the page shown in the container.
     */
    private var pageStacks: MutableList<String> = mutableListOf()

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun initView() {
        pageStacks.clear()

        val startPage =
            intent.getStringExtra("key_start_page") ?: "/setting/setting_fragment"
        pageStacks.add(startPage)

        val isFormRegistry =
            intent.getBooleanExtra("key_is_form_registry", true)
        // A missing extra counts as true.
        settingViewModel.isFormRegistry().value = isFormRegistry


        toolbar.left(
            com.ralrofen.common.R.drawable.icon_back,
        ).click {
            actionBack()
        }
        val centerTextView = toolbar.center(
            "", com.ralrofen.common.R.color.text_theme, maxLines = 2
        )
        settingViewModel.getTitle()
            .observe(this@SettingActivity) { title ->
                centerTextView.text = title
                centerTextView.isAllCaps = true
                centerTextView.click {
                    // Tapping the title posts a BackToTopSettingEvent on the event bus; the
                    // listener is set again on every title change.
                    EventBusHelper.post(BackToTopSettingEvent())
                }
            }
        val rightTextView =
            toolbar.right(
                "", com.ralrofen.common.R.color.text_sub_theme,
            )
        settingViewModel
            .getDoneText()
            .observe(this@SettingActivity) { text ->
                if (!text.isNullOrEmpty()) {
                    rightTextView.text = text
                    rightTextView.visibility = VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the text view's space in the toolbar.
                    rightTextView.visibility = INVISIBLE
                }
            }
        settingViewModel.getDoneEnabled().observe(this@SettingActivity) { enable ->
            rightTextView.isEnabled = enable
            if (enable) {
                rightTextView.setTextColor(toolbar.resources.getColor(com.ralrofen.common.R.color.text_theme))
            } else {
                rightTextView.setTextColor(toolbar.resources.getColor(com.ralrofen.common.R.color.text_sub_theme))
            }
        }
        rightTextView.click {
            val fragment = supportFragmentManager.findFragmentById(R.id.container)
            if (fragment is BaseSettingFragment) {
                // Done taps reach only a BaseSettingFragment in the container; any other fragment
                // gets nothing.
                fragment.clickBarDone()
            }
        }

        settingViewModel.getCurrentPage().observe(this@SettingActivity) {
            if (it.isNullOrEmpty()) {
                finish()
            } else {
                // A route that is already at the top of the stack changes nothing.
                if (pageStacks.contains(it)) {
                    if (pageStacks.last() != it) {
                        //回退几级到对应页面，即裁剪stack
                        pageStacks = pageStacks.subList(0, pageStacks.indexOf(it) + 1)
                        if (pageStacks.size > 0) {
                            changePage(page = it, false)
                        } else {
                            finish()
                        }
                    }
                } else {
                    pageStacks.add(it)
                    changePage(page = it)
                }
            }
        }
        // The first page is added before any navigation; go's result is cast, so a route that is
        // not a BaseSettingFragment throws.
        supportFragmentManager.beginTransaction()
            .add(R.id.container, go(pageStacks.last()) as BaseSettingFragment)
            .commit()

    }

    private fun changePage(page: String, jumpIn: Boolean = true) {
        val out = if (jumpIn) {
            com.ralrofen.common.R.anim.push_left_out
        } else {
            com.ralrofen.common.R.anim.push_right_out
        }
        val `in` = if (jumpIn) {
            com.ralrofen.common.R.anim.push_left_in
        } else {
            com.ralrofen.common.R.anim.push_right_in
        }

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(`in`, out)
            .replace(R.id.container, go(page) as BaseSettingFragment)
            .commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            actionBack()
            // Back is handled here, and false is returned without calling super.
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onBackPressed() {
        actionBack()
    }

    private fun actionBack() {
        if (pageStacks.size > 1 && supportFragmentManager.fragments.isNotEmpty()) {
            val fragment =
                supportFragmentManager.fragments.last() as BaseSettingFragment
            // The top fragment can veto leaving by returning false from onBack, which keeps the
            // stack and page unchanged.
            if (!fragment.onBack()) {
                return
            }
            pageStacks.removeAt(pageStacks.lastIndex)
            // The page below is built anew by go and replaces the current one; the stack still
            // holds at least one entry here.
            changePage(pageStacks.last(), jumpIn = false)
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes only to the first fragment in the manager's list.
        supportFragmentManager.fragments[0].onActivityResult(requestCode, resultCode, data)
    }
}
