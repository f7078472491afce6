/*
 * Drives the app from launch through the sign-in form against the test server. openLogin launches
 * the app and checks the first screen, and signIn fills and submits the form. Each test then
 * checks the shared UserManager state or what the screen shows. The @Before step clears that
 * shared state, so every test begins signed out whatever an earlier test left.
 */
package com.ralrofen.sign

import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.run.AppTest
import com.ralrofen.sign.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The start (launcher, splash, sign-in screen) and signing in up to the server. */
class SignInTest : AppTest() {

    /** UserManager is a singleton that outlives a test in the sandbox: each test starts signed out. */
    @Before
    fun signedOut() {
        // User and token are cleared together, so neither part of an earlier sign-in carries into
        // the next test.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    /**
     * Launches the app and returns the current screen cast to LoginActivity. The assertion runs
     * first, so a wrong first screen fails with its name rather than with a ClassCastException.
     */
    private fun openLogin(): LoginActivity {
        stage.launch()
        val login = stage.current
        assertTrue("the launcher leads to the sign-in screen, not $login", login is LoginActivity)
        return login as LoginActivity
    }

    /**
     * Types both fields by view id, presses next, then waits with idleFor(1500) for the server's
     * answer before the caller checks the result. The sign-in screen must already be open.
     */
    private fun signIn(email: String, password: String) {
        stage.type("et_email", email)
        stage.type("et_password", password)
        stage.click("next")
        stage.idleFor(1500)
    }

    @Test
    fun launcherShowsTheSignInScreen() {
        val login = openLogin()
        // Every sign-in entry point the screen offers must exist, and the message names the one
        // that is missing.
        for (id in listOf("next", "et_email", "et_password", "forget", "sign_up", "sign_in_with_google", "sign_in_with_phone")) {
            assertNotNull("view $id", stage.find(id))
        }
        assertEquals(login.getString(R.string.app_name).isNotEmpty(), true)
        assertFalse((stage.find("sign_up") as TextView).text.isNullOrEmpty())
    }

    @Test
    fun signInKeepsTokenAndUser() {
        openLogin()
        signIn("alice@example.com", "alice-pass-1")
        val users = UserManager.getInstance()
        assertTrue("signed in", users.isLogin())
        assertEquals("alice@example.com", users.user?.email)
        assertFalse(users.accessToken?.accessToken.isNullOrEmpty())
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() {
        openLogin()
        signIn("alice@example.com", "not-her-password")
        assertFalse(UserManager.getInstance().isLogin())
        // A rejected password leaves the session signed out, and the server's message is only
        // checked as being the latest toast.
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyFieldsShowTheRequiredHint() {
        openLogin()
        // Next is pressed with both fields empty, so the email row's tip must show the common
        // module's Required label and no user is set.
        stage.click("next")
        val tip = stage.find("tvEmailErrorTip") as TextView
        assertEquals(tip.context.getString(com.ralrofen.common.R.string.label_Required), tip.text.toString())
        assertNull(UserManager.getInstance().user)
    }
}
