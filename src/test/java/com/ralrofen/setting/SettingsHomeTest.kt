package com.ralrofen.setting

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.setting.activity.SettingActivity
import com.ralrofen.sign.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The settings home: linking a Google account; signing out leads back to the sign-in screen alone. */
class SettingsHomeTest : AppTest() {

    @Test
    fun signOutGoesBackToSignIn() {
        newAccount("9501", "sam@example.com", "sam-pass-1")
        stage.signInAs("sam@example.com", "sam-pass-1")
        assertTrue(UserManager.getInstance().isLogin())
        go("/setting/setting", stage.app)
        stage.settle()
        assertTrue("settings, not ${stage.current}", stage.current is SettingActivity)
        // link a Google account (the sign-in service's stand-in screen picks it)
        stage.click("raiGoogle")
        stage.click("\"OK\"")
        stage.type("et_google_account", "sam.g@gmail.com")
        stage.click("btn_google_continue")
        stage.idleFor(1000)
        assertEquals("google-sam.g", store.users["9501"]!!["googleUid"])

        stage.click("sign_out")
        stage.click("\"Exit\"")
        stage.idleFor(1500)
        assertFalse(UserManager.getInstance().isLogin())
        assertTrue("sign-in screen, not ${stage.current}", stage.current is LoginActivity)
        // nothing of the old session stays underneath
        assertEquals(listOf(LoginActivity::class.java), stage.stack.map { it.activity.javaClass })
        assertFalse("the server ended the session", store.tokens.containsValue("9501"))
    }
}
