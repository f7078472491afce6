/*
 * Signs in through the launch form and drives three account flows. The first verifies a phone
 * number with the country picker and a code read from the store. The second accepts privacy policy
 * version 2 in the bottom dialog. The third signs in a suspended user, who lands on the suspended
 * screen. The @Before hook clears the session, so signIn always goes through the email and
 * password form. Results are checked in UserManager's user and, where the flow saves something, in
 * the store's record.
 */
package com.ralrofen.common

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ralrofen.common.activity.AccountSuspendedActivity
import com.ralrofen.common.dialog.PPSAUpdateBottomDialog
import com.ralrofen.common.event.PPSAInfoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.ConcurrentHashMap

/** Verify a phone number, accept the updated privacy policy, and the suspended screen. */
class CommonDialogsTest : AppTest() {

    @Before
    fun signedOut() {
        // Clearing both the user and the access token keeps a session from an earlier test from
        // carrying over.
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    private fun signIn(email: String, password: String) {
        stage.launch()
        stage.type("et_email", email)
        stage.type("et_password", password)
        stage.click("next")
        stage.idleFor(1500)
    }

    private fun server() = StandIn.server!!.store

    /** The code the stand-in handed out for this number (it has no SMS to send it by). */
    private fun phoneCode(phone: String): String =
        server().bag("phoneCodes") { ConcurrentHashMap<String, List<String>>() }.values.last { it[2] == phone }[3]

    @Test
    fun verifyPhoneNumber() {
        signIn("alice@example.com", "alice-pass-1")
        assertTrue(UserManager.getInstance().isLogin())
        // Me -> Verification -> the phone row opens the phone dialog.
        go("/user/verifications", stage.app)
        stage.idleFor(2500)
        stage.click("\"${app.getString(R.string.label_certifed_phone)}\"")
        // the country picker: search, pick, and the dialog shows the chosen code
        stage.click("vCode")
        assertEquals("PhoneNumberChoiceActivity", stage.current!!.javaClass.simpleName)
        stage.type("etCodeSearch", "United Kingdom")
        stage.click("tvEN")
        // Picking the United Kingdom row sets the code to +44. The store later keeps it as
        // phoneCountry "44", without the plus.
        assertEquals("+44", (stage.find("tvCode") as TextView).text.toString())

        stage.type("etPhoneNumber", "7700900123")
        stage.click("btnNext")
        stage.idleFor(1500)
        val code = phoneCode("7700900123")
        // Types a code sure to differ from the real one: 111111 if the real code is 000000, else
        // 000000. The error must show and the stored phoneVerified must stay 0, with an absent
        // value counted as 0.
        stage.type("et_verify_code", if (code == "000000") "111111" else "000000")
        stage.idleFor(1500)
        assertEquals(View.VISIBLE, stage.find("tvVerifyError")?.visibility)
        assertEquals(0, (server().users["1001"]!!["phoneVerified"] as? Number)?.toInt() ?: 0)

        // Typing the real code over the wrong one completes verification and saves the number on
        // the store's record.
        stage.type("et_verify_code", code)
        stage.idleFor(1500)
        assertEquals(1, UserManager.getInstance().user?.phoneVerified)
        val alice = server().users["1001"]!!
        assertEquals("7700900123", alice["phone"])
        assertEquals("44", alice["phoneCountry"])
        stage.idleFor(500)
        assertTrue(stage.find("\"${app.getString(R.string.mobile_number_verified)}\"") != null)
    }

    @Test
    fun acceptUpdatedPrivacyPolicy() {
        signIn("alice@example.com", "alice-pass-1")
        val activity = stage.current as FragmentActivity
        // Shows the dialog directly with policy version 2. settle runs before the click so the
        // dialog's buttons are present.
        PPSAUpdateBottomDialog().apply { ppsaInfoEvent = PPSAInfoEvent(2) }.show(activity.supportFragmentManager, "ppsa")
        stage.settle()
        stage.click("btn_right")
        stage.idleFor(1000)
        // Version 2 comes back as the string "2", both in the session user and in the store.
        assertEquals("2", UserManager.getInstance().user?.agreedPpsaID)
        assertEquals("2", server().users["1001"]!!["agreedPpsaID"])
    }

    @Test
    fun suspendedAccountShowsTheSuspendedScreen() {
        signIn("erin@example.com", "erin-pass-5")
        stage.idleFor(500)
        // Signing in the suspended user leaves no session.
        assertFalse(UserManager.getInstance().isLogin())
        val screen = stage.current
        assertTrue("suspended screen, not $screen", screen is AccountSuspendedActivity)
        val tip1 = (stage.find("account_suspend_tip1") as TextView).text.toString()
        // The expected text is loaded through the screen itself, so the check holds in whatever
        // locale it uses.
        assertEquals(screen!!.getString(R.string.account_suspend_remove_tip_before), tip1)
        assertTrue((stage.find("account_suspend_tip2") as TextView).text.contains(screen.getString(R.string.contact_us)))
    }
}
