package com.ralrofen.sign

import android.view.MotionEvent
import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.activity.AccountSuspendedActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.main.activity.GuidelineActivity
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.setting.activity.LockPatternActivity
import com.ralrofen.setting.activity.SuspendFeedbackActivity
import com.ralrofen.setting.widget.LockPatternView
import com.ralrofen.sign.design.RegisterDesignActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.server.appeals
import stubs.server.lastCaptcha
import java.io.File

/** Jobs 7 (guidelines before sign-up), 8 (app lock pattern), 9 (appeal of a suspended account). */
class SignGuardsTest : SignStage() {

    private fun route(path: String) {
        ARouter.getInstance().build(path).navigation(stage.current ?: app)
        stage.settle()
    }

    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun guidelinesBeforeSignUp() {
        login()
        route("/main/guideline") // as LoginActivity's sign-up opens it when the guidelines come first
        assertTrue(stage.current is GuidelineActivity)
        stage.click("btn_guideline_agree")
        assertTrue(stage.current is RegisterDesignActivity)
        // A signed-in member asked to accept them: the server keeps the answer.
        login("grace@example.com", "grace-pass-7")
        server.store.users["1007"]!!["agreeGuidelines"] = 0
        route("/main/guideline")
        stage.click("btn_guideline_agree")
        stage.idleFor(1000)
        assertEquals(1L, server.store.users["1007"]!!["agreeGuidelines"])
        assertTrue(stage.current is MainActivity)
    }

    /** Draws the stroke through [cells] (0-8, row by row) on the shown pattern view. */
    private fun draw(vararg cells: Int) {
        val v = stage.find("lockPatternView") as LockPatternView
        val size = minOf(v.width - v.paddingLeft - v.paddingRight, v.height - v.paddingTop - v.paddingBottom) / 3f
        fun touch(action: Int, c: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            (v.width - 3 * size) / 2 + (c % 3 + 0.5f) * size, (v.height - 3 * size) / 2 + (c / 3 + 0.5f) * size, 0))
        touch(MotionEvent.ACTION_DOWN, cells.first())
        cells.forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, cells.last())
        stage.settle()
    }

    @Test
    fun setTheLockPatternThenEnterItAtStart() {
        // the count of started activities outlives earlier tests in the sandbox
        CommonApplication.StatisticActivityLifecycleCallback::class.java.getDeclaredField("startedCount")
            .apply { isAccessible = true }.set(CommonApplication.StatisticActivityLifecycleCallback, 0)
        try {
            login("bob@example.com", "bob-pass-2")
            route("/setting/lock_pattern_guide") // after a sign-in, when the app needs a pattern
            stage.click("btnLockPatternSet")
            draw(0, 1)
            assertEquals(string(R.string.lock_pattern_too_short, 4), text("tvLockPatternTip"))
            draw(0, 1, 2, 5)
            assertEquals(string(R.string.lock_pattern_draw_again), text("tvLockPatternTip"))
            draw(0, 1, 2, 5)
            assertEquals(string(R.string.lock_pattern_saved), ShadowToast.getTextOfLatestToast())
            assertTrue(stage.current is MainActivity)
            // The app goes to the background and comes back: the lock asks for the pattern.
            stage.stack.last().controller.pause().stop().restart().resume()
            stage.settle()
            assertTrue(stage.current is LockPatternActivity)
            draw(0, 3, 6, 7)
            assertEquals(string(R.string.lock_pattern_wrong), text("tvLockPatternTip"))
            assertTrue(stage.current is LockPatternActivity)
            draw(0, 1, 2, 5)
            assertTrue(stage.current is MainActivity)
        } finally {
            File(app.filesDir, "gesture.key").delete()
        }
    }

    @Test
    fun suspendedAccountSendsAnAppeal() {
        login("erin@example.com", "erin-pass-5")
        assertTrue(stage.current is AccountSuspendedActivity)
        clickLink("account_suspend_tip2", string(R.string.contact_us))
        assertTrue(stage.current is SuspendFeedbackActivity)
        assertEquals("erin@example.com", text("your_email"))
        stage.type("captcha", "00000")
        assertFalse("no details, no sending", stage.find("send")!!.isEnabled)
        stage.type("details", "Please restore my account: I broke no rule.")
        stage.type("captcha", if (server.lastCaptcha() == "00000") "11111" else "00000")
        stage.click("send")
        stage.idleFor(1000)
        assertEquals(ErrorCode.ERROR_VERIFY_CODE_WRONG.message, ShadowToast.getTextOfLatestToast())
        assertTrue(server.appeals().none { it["email"] == "erin@example.com" })
        assertEquals(View.VISIBLE, stage.find("captcha_code")!!.visibility)
        stage.type("captcha", server.lastCaptcha()!!)
        stage.click("send")
        stage.idleFor(1000)
        assertEquals(string(R.string.feedback_success_title), text("tv_title"))
        val appeal = server.appeals().last()
        assertEquals("erin@example.com", appeal["email"])
        assertEquals("1005", appeal["userId"])
        assertEquals("Please restore my account: I broke no rule.", appeal["content"])
    }
}
