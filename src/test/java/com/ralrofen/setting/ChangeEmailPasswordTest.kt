/*
 * Opens the settings screen straight at a sub-page through the key_start_page extra. The first
 * test types an invalid address, compares the inline message with the app's string resource, then
 * saves a new password and reads it from store.users. The second test types the confirm field
 * before the new-email field and expects the mismatch label to be gone.
 */
package com.ralrofen.setting

import android.widget.TextView
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A wrong new email gets the screen's own message; a new password is kept by the server. */
class ChangeEmailPasswordTest : AppTest() {

    /**
     * Each call starts a new settings screen; settle lets the start page come up before any field
     * is typed.
     */
    private fun openPage(page: String) {
        go("/setting/setting", stage.app) { withString("key_start_page", page) }
        stage.settle()
    }

    @Test
    fun wrongEmailThenNewPassword() {
        newAccount("9601", "cleo@example.com", "cleo-pass-1")
        stage.signInAs("cleo@example.com", "cleo-pass-1")
        openPage("/setting/setting_change_email")
        stage.type("et_new_email", "cleo-at-example")
        // The message is checked as soon as the text is typed, without any save click.
        assertEquals(stage.app.getString(com.ralrofen.common.R.string.tip_check_new_email_invalid),
            (stage.find("tv_invalid_new_email") as TextView).text.toString())
        stage.back()

        openPage("/setting/setting_change_password")
        stage.type("etOldPassword", "cleo-pass-1")
        stage.type("etNewPassword", "cleo-pass-2")
        stage.type("etRepeatPassword", "cleo-pass-2")
        stage.click("\"Save\"")
        stage.idleFor(1000)
        assertEquals("cleo-pass-2", store.users["9601"]!!["password"])
    }

    @Test
    fun confirmEmailTypedFirstThenMatchingNewEmailEnablesSave() {
        newAccount("9602", "dana@example.com", "dana-pass-1")
        stage.signInAs("dana@example.com", "dana-pass-1")
        openPage("/setting/setting_change_email")
        stage.keys("et_confirm_email", "dana2@example.com")
        stage.keys("et_new_email", "dana2@example.com")
        stage.keys("et_password", "dana-pass-1")
        // The order matters: the confirm address was typed first, so the mismatch check must run
        // again when the new address changes afterwards.
        assertNull("mismatch label still shown although both addresses match",
            stage.find("tv_invalid_confirm_email"))
        assertTrue("Save stays disabled", stage.find("\"Save\"")!!.isEnabled)
    }
}
