/*
 * Covers the ways in besides the plain form: phone and texted code, Google, the forgotten and
 * expired password, and identity verification. Extension functions on Stage walk the screens that
 * follow a sign-in, the lock-pattern guide and the guidelines. SignStage holds the per-test reset,
 * the screen cleanup and helpers for reading a text and clicking a link inside one. Tests read the
 * codes the app sent from the test server's store and enter a wrong one before the right one, so
 * both answers are checked.
 */
package com.ralrofen.sign

import android.text.Spanned
import android.view.MotionEvent
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.main.activity.GuidelineActivity
import com.ralrofen.run.AppTest
import com.ralrofen.run.Stage
import com.ralrofen.run.StandIn
import com.ralrofen.setting.activity.LockPatternGuideActivity
import com.ralrofen.setting.widget.LockPatternView
import com.ralrofen.sign.activity.ForgotPasswordActivity
import com.ralrofen.sign.activity.LoginActivity
import com.ralrofen.sign.activity.VerifyIdentityActivity
import com.ralrofen.sign.design.RegisterDesignActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.server.lastPasswordReset
import stubs.server.lastPhoneCode

/** Draws the stroke through [cells] (0-8, row by row) on the shown pattern view. */
fun Stage.drawPattern(vararg cells: Int) {
    val v = find("lockPatternView") as LockPatternView
    // The cell size is a third of the smaller inner side, so the 3x3 grid is square. For example,
    // a 300x400 view with no padding gives cells of 100.
    val size = minOf(v.width - v.paddingLeft - v.paddingRight, v.height - v.paddingTop - v.paddingBottom) / 3f
    // Cell c sits at column c % 3 and row c / 3, with the grid centred in the view. With cells of
    // 100 in a 300x400 view, cell 5 lands at x = 0 + 2.5*100 = 250 and y = 50 + 1.5*100 = 200.
    fun touch(action: Int, c: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
        (v.width - 3 * size) / 2 + (c % 3 + 0.5f) * size, (v.height - 3 * size) / 2 + (c / 3 + 0.5f) * size, 0))
    // The stroke is a down on the first cell, a move over each cell in order, then an up on the
    // last, so the view receives one continuous gesture.
    touch(MotionEvent.ACTION_DOWN, cells.first())
    cells.forEach { touch(MotionEvent.ACTION_MOVE, it) }
    touch(MotionEvent.ACTION_UP, cells.last())
    settle()
}

/** After a sign-in through the form: the app lock guide asks for a pattern, set here, then the main screen opens. */
fun Stage.passLockGuide() {
    assertTrue("the lock pattern guide after sign-in, not $current", current is LockPatternGuideActivity)
    click("btnLockPatternSet")
    // Both strokes use the same four cells: the top row, then the right-hand cell of the middle
    // row.
    drawPattern(0, 1, 2, 5)
    drawPattern(0, 1, 2, 5)
    idleFor(1500)
}

/** A member who has not yet accepted the community guidelines is shown them over the main screen. */
fun Stage.acceptGuidelines() {
    assertTrue("the guidelines, not $current", current is GuidelineActivity)
    click("btn_guideline_agree")
    idleFor(1000)
}

/** Shared by the sign tests: the sign-in screen, a shown text, a link inside a text. */
abstract class SignStage : AppTest() {
    /**
     * The !! fails at once with a NullPointerException when no test server is running.
     */
    val server get() = StandIn.server!!

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
        // Main screens earlier tests left open in this sandbox still observe the shared tab state
        // (and finish every other screen when it changes): a new app starts without them.
        for (f in PageManger::class.java.declaredFields) {
            f.isAccessible = true
            val old = f.get(PageManger.getInstance()) as? MutableLiveData<*> ?: continue
            // A field that held a Boolean restarts at false, and any other restarts with no value.
            f.set(PageManger.getInstance(), MutableLiveData<Any?>().also { if (old.value is Boolean) it.value = false })
        }
    }

    /** Closes this test's screens, so that none of them reacts to the next test's. */
    @After
    fun closeScreens() {
        // Every screen in the stage's stack is finished, then the stage settles so the finishes
        // are processed before the next test.
        stage.stack.forEach { it.activity.finish() }
        stage.settle(0)
    }

    /**
     * With no email it only opens the sign-in screen, so a test can pick another way in. Otherwise
     * it submits the form and waits, as SignInTest's signIn does.
     */
    fun login(email: String? = null, password: String = "") {
        stage.launch()
        assertTrue(stage.current is LoginActivity)
        if (email == null) return
        stage.type("et_email", email)
        stage.type("et_password", password)
        stage.click("next")
        stage.idleFor(1500)
    }

    fun text(id: String) = (stage.find(id) as TextView).text.toString()

    /** Clicks the link of the shown text [id] (the one reading [link], or the first). */
    fun clickLink(id: String, link: String? = null) {
        val view = stage.find(id) as TextView
        // The cast fails unless the view's text carries spans.
        val s = view.text as Spanned
        // Takes the first ClickableSpan whose covered text equals link, or simply the first span
        // when link is null. If none matches, first throws NoSuchElementException and the test
        // fails.
        s.getSpans(0, s.length, ClickableSpan::class.java)
            .first { link == null || s.substring(s.getSpanStart(it), s.getSpanEnd(it)) == link }.onClick(view)
        stage.settle()
    }
}

/** Signing in by phone and texted code, by Google, a forgotten or expired password, and verifying the identity. */
class SignWaysTest : SignStage() {

    @Test
    fun phoneAndTextedCode() {
        login()
        stage.click("sign_in_with_phone")
        assertEquals("+1", text("tvCode"))
        stage.type("etPhoneNumber", "3035550199")
        stage.click("next")
        stage.idleFor(1000)
        // An unregistered number comes first, so the error text is checked before any code is sent
        // to the registered number.
        assertEquals("No account was found for this phone number.", text("tvError"))
        stage.type("etPhoneNumber", "3035550142")
        stage.click("next")
        stage.idleFor(1000)
        // The server keeps the last code it texted for country code 1 and this number. The !!
        // fails the test if none was sent.
        val code = server.lastPhoneCode("1", "3035550142")!!
        fun enter(c: String) {
            // Each digit goes into its own field, etVerifyCode1 upward, one field per digit of the
            // code.
            c.forEachIndexed { i, d -> (stage.find("etVerifyCode${i + 1}") as TextView).text = d.toString() }
            stage.click("next")
            stage.idleFor(1500)
        }
        // Picks whichever of the two codes differs from the texted one, so the first try is always
        // wrong.
        enter(if (code == "000000") "111111" else "000000")
        assertEquals(ErrorCode.ERROR_VERIFY_CODE_WRONG.message, text("tvVerifyError"))
        enter(code)
        assertEquals("bob@example.com", UserManager.getInstance().user?.email)
        // A phone sign-in is followed by the lock-pattern guide, as the form's sign-in is.
        assertTrue(stage.current is LockPatternGuideActivity)
    }

    private fun google(email: String) {
        stage.click("sign_in_with_google")
        // The tips show only the first time, so btn_right is clicked only when that view is found.
        stage.find("btn_right")?.let { stage.click("btn_right") } // the safety tips, the first time
        stage.type("et_google_account", email)
        stage.click("btn_google_continue")
        stage.idleFor(1500)
    }

    @Test
    fun googleSignUpThenSignIn() {
        login()
        google("newcomer@example.com")
        // An unknown Google account leads to registration, which receives the account's email and
        // the server's uid in its intent.
        val register = stage.current as RegisterDesignActivity
        assertEquals("newcomer@example.com", register.intent.getStringExtra("email"))
        assertEquals("google-newcomer", register.intent.getStringExtra("uid"))
        // Clears the guideline acceptance on user 1001's server record, so the next sign-in must
        // pass through the guidelines screen.
        server.store.users["1001"]!!["agreeGuidelines"] = 0
        login()
        google("alice@example.com")
        assertEquals("alice@example.com", UserManager.getInstance().user?.email)
        stage.acceptGuidelines()
        assertTrue(stage.current is MainActivity)
    }

    @Test
    fun forgotAndExpiredPassword() {
        login()
        stage.type("et_email", "nobody@example.com")
        clickLink("forget")
        assertTrue(stage.current is ForgotPasswordActivity)
        // Saving before typing into the forgot screen's own email field must end in the
        // invalid-user toast.
        stage.click("btnSave")
        stage.idleFor(1000)
        assertEquals(ErrorCode.ERROR_INVALID_USER.message, ShadowToast.getTextOfLatestToast())
        stage.type("etEmail", "alice@example.com")
        stage.click("btnSave")
        stage.idleFor(1000)
        assertNotNull(server.lastPasswordReset("alice@example.com"))
        // Once a reset has been sent, the pager is on its second page (index 1).
        assertEquals(1, (stage.find("vp_forgot_password") as ViewPager2).currentItem)
        clickLink("btn_return")
        assertTrue(stage.current is LoginActivity)

        // User 1007's server record is marked expired, and the finally block removes the mark, so
        // later tests see the record unchanged even when an assertion fails.
        val grace = server.store.users["1007"]!!
        grace["passwordExpired"] = true
        try {
            login("grace@example.com", "grace-pass-7")
            // The expired password shows the tips_password_expired text instead of signing in.
            // Saving there then sends a reset for the same account.
            assertEquals(stage.current!!.getString(R.string.tips_password_expired), text("textView"))
            stage.click("btnSave")
            stage.idleFor(1000)
            assertNotNull(server.lastPasswordReset("grace@example.com"))
        } finally {
            grace.remove("passwordExpired")
        }
    }

    @Test
    fun verifyIdentityWithTextedCode() {
        login("dave@example.com", "dave-pass-4")
        val screen = stage.current as VerifyIdentityActivity
        // Only the last four digits of the phone number are shown, and the rest is masked.
        assertTrue(text("tv_verify_identity_phone").contains("+1 ******0104"))
        stage.click("btn_verify_identity_send")
        stage.idleFor(1000)
        // The private verifyKey field is read by reflection to get the key the screen received for
        // the sent code. That key looks the code up in the server store, where the pair's second
        // element is the code.
        val key = VerifyIdentityActivity::class.java.getDeclaredField("verifyKey").apply { isAccessible = true }.get(screen) as String
        val code = server.store.emailCodes[key]!!.second
        // A 9 put in front of the real code makes a wrong one, which is checked before the real
        // code is entered.
        stage.type("et_verify_identity_code", "9$code")
        stage.click("btn_verify_identity_verify")
        stage.idleFor(1000)
        assertEquals(ErrorCode.ERROR_VERIFY_CODE_WRONG.message, ShadowToast.getTextOfLatestToast())
        stage.type("et_verify_identity_code", code)
        stage.click("btn_verify_identity_verify")
        stage.idleFor(1500)
        assertEquals("dave@example.com", UserManager.getInstance().user?.email)
        assertTrue(stage.current is LockPatternGuideActivity)
    }
}
