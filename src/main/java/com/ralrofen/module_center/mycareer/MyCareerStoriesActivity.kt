/*
 * Shows one career-stories fragment under a header with a back button and a title. initView passes
 * the intent's profile user id and preview flag to the fragment as arguments, then registers for
 * bus events. A FinishCareerEvent closes the screen, and onDestroy unregisters. Tapping either
 * title view scrolls the fragment back to the top.
 */
package com.ralrofen.module_center.mycareer

import com.alibaba.android.arouter.facade.annotation.Route
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.event.FinishCareerEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/my_career_stories")
class MyCareerStoriesActivity : BaseActivity() {

    private var userId: String = ""
    /**
     * Lazy, so the instance placed in the container is the same one the title click handlers
     * reach.
     */
    private val fragment: MyCareerStoriesFragment by lazy { MyCareerStoriesFragment() }
    private val backBtn: ImageView by bind(R.id.ivFinish)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val subTitle: TextView by bind(R.id.sub_title)

    private var isPreview: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_my_career_stories

    override fun initView() {
        // A missing extra becomes an empty string, so the fragment always gets a non-null id.
        userId = intent.getStringExtra("profile_user_id") ?: ""
        isPreview = intent.getBooleanExtra("Preview", false)

        backBtn.click { finish() }
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.my_career_content, fragment.apply {
                arguments = Bundle().apply {
                    putString("profile_user_id", userId)
                    putBoolean("Preview", isPreview)
                }
            })
            // The replace still commits if state was already saved, but may then be lost on
            // restore.
            commitAllowingStateLoss()
        }

        EventBusHelper.register(this)
        // Larger font scales swap the title for the sub-title view
        if (UserManager.getInstance().userSetFontScale > 1f) {
            tvTitle.visible(false)
            subTitle.visible(true)
        }
        tvTitle.click {
            fragment.goToTop()
        }
        subTitle.click {
            fragment.goToTop()
        }
    }

    /**
     * MAIN mode runs finish() on the main thread whichever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FinishCareerEvent) {
        finish()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
