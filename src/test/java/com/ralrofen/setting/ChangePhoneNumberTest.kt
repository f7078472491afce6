/*
 * Changes the phone number from the settings phone page and verifies it with the code the server
 * recorded. Typing the code is enough to submit, since no button is clicked after it. The test
 * then expects the number on the stored user and phoneVerified set to 1 on the signed-in user.
 */
package com.ralrofen.setting

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.ConcurrentHashMap

/** A new phone number, verified with the code the server sent, is kept on the account. */
class ChangePhoneNumberTest : AppTest() {

    @Test
    fun newPhoneNumberIsVerifiedWithTheSentCode() {
        newAccount("9602", "dora@example.com", "dora-pass-1")
        stage.signInAs("dora@example.com", "dora-pass-1")
        go("/setting/setting", stage.app) { withString("key_start_page", "/setting/setting_phone_number") }
        stage.settle()
        stage.type("etPhoneNumber", "7700900456")
        stage.click("btnNext")
        stage.idleFor(1500)
        // Of the recorded entries, the last whose third item is the new number is taken, and its
        // fourth item is the code to type.
        val code = store.bag("phoneCodes") { ConcurrentHashMap<String, List<String>>() }.values.last { it[2] == "7700900456" }[3]
        stage.type("et_verify_code", code)
        stage.idleFor(1500)
        assertEquals("7700900456", store.users["9602"]!!["phone"])
        assertEquals(1, UserManager.getInstance().user?.phoneVerified)
    }
}
