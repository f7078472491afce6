/*
 * Drives the settings screens to disable or delete an account the test creates itself, then checks
 * the server store and the sign-in state. Each test makes its account with newAccount and signs in
 * with signInAs. openDisable then reaches the disable page, which opens only when the password
 * check passes. Deletion goes on from that page through the reason picker and a confirm screen.
 * The assertions read store.users and the store bags directly, so the server side must have
 * applied each request within the idle time given.
 */
package com.ralrofen.setting

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.setting.activity.DeleteAccountConfirmActivity
import com.ralrofen.setting.activity.DisableAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Disabling or deleting the account (after the password check); it can no longer sign in. */
class AccountTest : AppTest() {

    /**
     * The disable page is reached only when the password is right; with a wrong one the screen
     * stays on the password prompt, which disabledAccountCanNotSignIn checks. The one-second idle
     * gives the password request time to answer before anything is asserted.
     */
    private fun openDisable(password: String) {
        // the option lists (the delete reasons among them), as the main screen loads them
        TypeConfig.getInstance().updateTypeConfig()
        go("/setting/setting", stage.app)
        stage.settle()
        stage.click("deleteAccount")
        stage.type("etConfirmPassword", password)
        stage.click("tvConfirmPasswordOk")
        stage.idleFor(1000)
    }

    @Test
    fun disabledAccountCanNotSignIn() {
        newAccount("9301", "dan@example.com", "dan-pass-1")
        stage.signInAs("dan@example.com", "dan-pass-1")
        // a wrong password once: the app's message for it, and the account stays
        openDisable("not-his")
        assertEquals(ErrorCode.ERROR_PASSWORD_WRONG.message, ShadowToast.getTextOfLatestToast())
        assertFalse(stage.current is DisableAccountActivity)
        // Leaves the password prompt so that the second openDisable starts again from the settings
        // screen.
        stage.back()
        openDisable("dan-pass-1")
        assertTrue("disable page, not ${stage.current}", stage.current is DisableAccountActivity)
        stage.click("confirm")
        stage.idleFor(1500)
        // Disabling keeps the user record but changes its status. The session ends at once, and
        // the same credentials no longer sign in, so isLogin stays false after the second
        // signInAs.
        assertEquals("inactive", store.users["9301"]!!["status"])
        assertFalse(UserManager.getInstance().isLogin())
        stage.signInAs("dan@example.com", "dan-pass-1")
        assertFalse(UserManager.getInstance().isLogin())
    }

    @Test
    fun deletedAccountIsGone() {
        newAccount("9302", "eve@example.com", "eve-pass-1")
        stage.signInAs("eve@example.com", "eve-pass-1")
        openDisable("eve-pass-1")
        stage.click("tvDeleteAccount")
        stage.settle()
        stage.click("clReason")
        // Any reason except the one keyed 32 is chosen. The option is clicked by its quoted label,
        // so that label must be visible in the opened list.
        stage.click("\"" + TypeConfig.getInstance().typeDeleteAccountReason.data.first { it.key != 32L }.value + "\"")
        stage.click("tvDeleteMyAccount")
        assertTrue("confirm page, not ${stage.current}", stage.current is DeleteAccountConfirmActivity)
        stage.click("btnConfirm")
        stage.idleFor(1500)
        // Deleting removes the record from store.users altogether, unlike disabling, which only
        // changes its status.
        assertNull(store.users["9302"])
        stage.signInAs("eve@example.com", "eve-pass-1")
        assertFalse(UserManager.getInstance().isLogin())
    }

    @Test
    fun otherReasonSendsTheTypedText() {
        newAccount("9303", "fay@example.com", "fay-pass-1")
        stage.signInAs("fay@example.com", "fay-pass-1")
        openDisable("fay-pass-1")
        stage.click("tvDeleteAccount")
        stage.settle()
        stage.click("clReason")
        // Key 32 is the option after which this test types into etOtherReason. The assertion below
        // checks that the typed text, not the option's label, is stored as deleteReason.
        stage.click("\"" + TypeConfig.getInstance().typeDeleteAccountReason.getValueByKey(32L) + "\"")
        stage.type("etOtherReason", "Moving abroad for work")
        stage.click("tvDeleteMyAccount")
        stage.click("btnConfirm")
        stage.idleFor(1500)
        // The bag is created empty if the server has not made it yet, so a deletion that never
        // arrived fails on the !! below rather than here.
        val deleted = store.bag("deletedAccounts") { java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, Any?>>() }
        assertEquals("Moving abroad for work", deleted["9303"]!!["deleteReason"])
    }
}
