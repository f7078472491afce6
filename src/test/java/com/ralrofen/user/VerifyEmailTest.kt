/*
 * Marks user 1001's email as unverified on the server, sets her cached email and opens the verify
 * screen by route. The test has the screen send a code, types the code recorded for that address
 * and submits. It then checks both copies of the flag, and the @After sets the server flag back to
 * 1.
 */
package com.ralrofen.user

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.run.StandIn
import com.ralrofen.user.activity.VerifyEmailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Alice verifies her email address with the code the server sent to it. */
class VerifyEmailTest : AppTest() {

    @After
    fun restore() {
        store.users["1001"]!!["emailVerified"] = 1
    }

    @Test
    fun verifiesWithTheSentCode() {
        signIn("1001")
        store.users["1001"]!!["emailVerified"] = 0
        // The cached email must match the address whose code is looked up below.
        UserManager.getInstance().user!!.email = "alice@example.com"
        go("/user/verifyEmail", stage.app)
        stage.idleFor(1000)
        assertTrue(stage.current is VerifyEmailActivity)

        stage.click("tv_verify_email_send")
        stage.idleFor(1000)
        // !! fails the test if no code was recorded for that address.
        stage.type("et_verify_email_code", StandIn.server!!.lastEmailCode("alice@example.com")!!)
        stage.click("tv_verify_email_submit")
        stage.idleFor(1000)

        // The value is read as Number so the check holds whichever numeric type the store kept.
        assertEquals(1, (store.users["1001"]!!["emailVerified"] as Number).toInt())
        assertEquals(1, UserManager.getInstance().user!!.emailVerified)
    }
}
