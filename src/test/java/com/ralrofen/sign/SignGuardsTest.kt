/*
 * Checks the guards around signing in, built on SignStage. It covers the guidelines before sign-up
 * and for signed-in members who have not accepted them, setting and entering the app lock pattern,
 * a suspended account's appeal with a captcha, and the reactivate dialog across a screen
 * recreation. The tests sign in with login and read results from server.store users or the appeals
 * list. The lock pattern test resets a static counter by reflection and, in finally, removes the
 * saved pattern file and the guideline flag.
 */
package com.ralrofen.sign

import android.view.View
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.activity.AccountSuspendedActivity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.main.activity.GuidelineActivity
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.setting.activity.LockPatternActivity
import com.ralrofen.setting.activity.LockPatternGuideActivity
import com.ralrofen.setting.activity.SuspendFeedbackActivity
import com.ralrofen.setting.newAccount
import com.ralrofen.sign.design.RegisterDesignActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.server.appeals
import stubs.server.lastCaptcha
import java.io.File

/** The guidelines before sign-up, the app lock pattern, and the appeal of a suspended account. */
class SignGuardsTest : SignStage() {

    /**
     * Formats an app string resource with its arguments, for comparing with the texts the screens
     * show.
     */
    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun guidelinesBeforeSignUp() {
        // After login with no arguments the test clicks sign_up, so the current screen must offer
        // that button.
        login()
        stage.click("sign_up")
        assertTrue(stage.current is GuidelineActivity)
        stage.click("btn_guideline_agree")
        assertTrue(stage.current is RegisterDesignActivity)
        // A signed-in member who has not accepted them yet is shown them over the main screen: the server keeps the answer.
        server.store.users["1007"]!!["agreeGuidelines"] = 0
        login("grace@example.com", "grace-pass-7")
        stage.passLockGuide()
        stage.acceptGuidelines()
        assertEquals(1L, server.store.users["1007"]!!["agreeGuidelines"])
        assertTrue(stage.current is MainActivity)
    }

    @Test
    fun setTheLockPatternThenEnterItAtStart() {
        // the count of started activities outlives earlier tests in the sandbox
        CommonApplication.StatisticActivityLifecycleCallback::class.java.getDeclaredField("startedCount")
            .apply { isAccessible = true }.set(CommonApplication.StatisticActivityLifecycleCallback, 0)
        try {
            // The flag is set so that no guideline screen comes between the sign-in and the lock
            // pattern guide; finally removes it again.
            server.store.users["1002"]!!["agreeGuidelines"] = 1
            login("bob@example.com", "bob-pass-2")
            assertTrue(stage.current is LockPatternGuideActivity) // after a sign-in, when the app needs a pattern
            stage.click("btnLockPatternSet")
            // Two cells are below the minimum of 4 passed into the too-short message, so the
            // pattern is refused.
            stage.drawPattern(0, 1)
            assertEquals(string(R.string.lock_pattern_too_short, 4), text("tvLockPatternTip"))
            // A valid first pattern asks for a second draw; drawing the same cells again saves it
            // and shows the saved toast.
            stage.drawPattern(0, 1, 2, 5)
            assertEquals(string(R.string.lock_pattern_draw_again), text("tvLockPatternTip"))
            stage.drawPattern(0, 1, 2, 5)
            assertEquals(string(R.string.lock_pattern_saved), ShadowToast.getTextOfLatestToast())
            assertTrue(stage.current is MainActivity)
            // The app goes to the background and comes back: the lock asks for the pattern.
            stage.stack.last().controller.pause().stop().restart().resume()
            stage.settle()
            assertTrue(stage.current is LockPatternActivity)
            // A different path of four cells is refused and the lock screen stays in front; only
            // the saved path leads to MainActivity.
            stage.drawPattern(0, 3, 6, 7)
            assertEquals(string(R.string.lock_pattern_wrong), text("tvLockPatternTip"))
            assertTrue(stage.current is LockPatternActivity)
            stage.drawPattern(0, 1, 2, 5)
            assertTrue(stage.current is MainActivity)
            // Turned off in the privacy settings, after the password: the saved pattern is cleared.
            go("/setting/setting", app)
            stage.settle()
            stage.click("privacy")
            stage.click("rcPatternLock")
            stage.type("etConfirmPassword", "bob-pass-2")
            stage.click("tvConfirmPasswordOk")
            stage.idleFor(1000)
            assertFalse((stage.find("rcPatternLock") as RightCheckItem).isChecked)
            // Turning the lock off deletes gesture.key from filesDir; finally deletes it too, in
            // case an assertion failed first.
            assertFalse(File(app.filesDir, "gesture.key").exists())
        } finally {
            File(app.filesDir, "gesture.key").delete()
            server.store.users["1002"]!!.remove("agreeGuidelines")
        }
    }

    @Test
    fun suspendedAccountSendsAnAppeal() {
        login("erin@example.com", "erin-pass-5")
        assertTrue(stage.current is AccountSuspendedActivity)
        // The appeal form opens from the contact-us link inside the suspension tip.
        clickLink("account_suspend_tip2", string(R.string.contact_us))
        assertTrue(stage.current is SuspendFeedbackActivity)
        // The email field is already filled with the signed-in account's address.
        assertEquals("erin@example.com", text("your_email"))
        stage.type("captcha", "00000")
        // With only a captcha typed, Send stays disabled until details are filled in.
        assertFalse("no details, no sending", stage.find("send")!!.isEnabled)
        stage.type("details", "Please restore my account: I broke no rule.")
        // Types whichever of 00000 and 11111 differs from the last captcha the server issued, so
        // this code is always wrong.
        stage.type("captcha", if (server.lastCaptcha() == "00000") "11111" else "00000")
        stage.click("send")
        stage.idleFor(1000)
        assertEquals(ErrorCode.ERROR_VERIFY_CODE_WRONG.message, ShadowToast.getTextOfLatestToast())
        // A wrong code sends nothing: no appeal for the email is stored, and the captcha image
        // stays visible.
        assertTrue(server.appeals().none { it["email"] == "erin@example.com" })
        assertEquals(View.VISIBLE, stage.find("captcha_code")!!.visibility)
        // The latest captcha the server issued is typed, so this send goes through.
        stage.type("captcha", server.lastCaptcha()!!)
        stage.click("send")
        stage.idleFor(1000)
        assertEquals(string(R.string.feedback_success_title), text("tv_title"))
        val appeal = server.appeals().last()
        assertEquals("erin@example.com", appeal["email"])
        // Besides the email, the appeal carries the user id 1005 of the suspended account.
        assertEquals("1005", appeal["userId"])
        assertEquals("Please restore my account: I broke no rule.", appeal["content"])
    }

    @Test
    fun reactivateDialogAfterTheScreenIsRecreated() {
        newAccount("9310", "fay@example.com", "fay-pass-1")
        server.store.users["9310"]!!["status"] = "inactive"
        login("fay@example.com", "fay-pass-1")
        assertNotNull(stage.find("\"Reactivate\""))
        // A rotation while it is up: its confirm action is gone with the old screen, so the dialog goes too.
        stage.stack.last().controller.recreate()
        stage.idleFor(1000)
        // After recreate the dialog is gone, and the sign-in fields are filled in again on the new
        // screen.
        assertNull(stage.find("\"Reactivate\""))
        // Signing in again shows it anew, and confirming reactivates the account.
        stage.type("et_email", "fay@example.com")
        stage.type("et_password", "fay-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        stage.click("\"Reactivate\"")
        stage.idleFor(1500)
        // Confirming the dialog sets the account's status back to active in the store.
        assertEquals("active", server.store.users["9310"]!!["status"])
    }
}
