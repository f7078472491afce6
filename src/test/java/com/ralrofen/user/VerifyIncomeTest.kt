/*
 * Runs income verification for user 1002 through two step fragments inside CertifiedActivity. The
 * first step takes names and an ID photo, the second a proof photo, and each photo reaches its
 * fragment through Fragment.onActivityResult as the gallery would deliver it. The test checks the
 * pending state on the server and in the cached user, marks the record passed directly in the
 * store, and checks that the certificate screen offers and uses the real name. A second test
 * follows the policy link from the start screen. The @After drops the three entries the flow
 * writes.
 */
package com.ralrofen.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.run.AppTest
import com.ralrofen.setting.activity.PrivacySafeGuarderActivity
import com.ralrofen.user.activity.CertificateDownActivity
import com.ralrofen.user.activity.CertifiedActivity
import com.ralrofen.user.activity.VerifyIncomeActivity
import com.ralrofen.user.fragment.VerifyBillFragment
import com.ralrofen.user.fragment.VerifyIdInfoFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Bob sends his ID and a proof of his assets; it waits for review, and once passed his certificate shows his real name. */
class VerifyIncomeTest : AppTest() {

    @After
    fun restore() {
        store.users["1002"]!!.apply { remove("incomeVerify"); remove("verifiedIncome"); remove("verifiedIncomeAttach") }
    }

    /**
     * Writes an 80×50 JPEG at quality 90 into the cache dir and returns the file, so each pick
     * points at a readable image.
     */
    private fun photo(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The gallery hands [file] back to [step]. */
    private fun pick(step: androidx.fragment.app.Fragment, file: File) =
        step.onActivityResult(10001, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selected_assets", arrayListOf(AssetEntity(0L, file.path, 1))))

    @Test
    fun sendsIncomeProofThenShowsTheCertificate() {
        signIn("1002")
        // Both tests open the start screen with Income_Verify_Type 2.
        go("/user/verifyIncome", stage.app) { withInt("Income_Verify_Type", 2) }
        stage.idleFor(800)
        assertTrue(stage.current is VerifyIncomeActivity)
        stage.click("btn_verify_start")
        stage.idleFor(800)
        // The start button leads to CertifiedActivity, which hosts the steps as fragments.
        val certified = stage.current as CertifiedActivity

        // single() fails the test unless exactly one ID step fragment is attached.
        val idStep = certified.supportFragmentManager.fragments.filterIsInstance<VerifyIdInfoFragment>().single()
        idStep.requireView().findViewById<TextView>(R.id.et_first_name).text = "Bob"
        idStep.requireView().findViewById<TextView>(R.id.et_last_name).text = "Stone"
        pick(idStep, photo("id-card.jpg"))
        // The idle after the pick lets the photo be taken in before continue is tapped.
        stage.idleFor(2000)
        idStep.requireView().findViewById<View>(R.id.btn_continue).performClick()
        stage.idleFor(2000)

        // The proof step is looked up only after the ID step's continue, once it is attached.
        val proofStep = certified.supportFragmentManager.fragments.filterIsInstance<VerifyBillFragment>().single()
        pick(proofStep, photo("assets.jpg"))
        proofStep.requireView().findViewById<View>(R.id.btn_continue).performClick()
        stage.idleFor(3000)

        val me = store.users["1002"]!!
        // 2 is the pending state, and the cached user must hold the same value as the server.
        assertEquals("pending review", 2, (me["verifiedIncome"] as Number).toInt())
        assertEquals(2, UserManager.getInstance().user!!.verifiedIncome)
        @Suppress("UNCHECKED_CAST")
        val sent = (me["incomeVerify"] as Map<String, Map<String, Any?>>)["1"]!!
        assertEquals("Bob", sent["firstName"])
        assertTrue((sent["attach"] as String).isNotEmpty())

        // a reviewer passes it: the certificate offers the real name and is drawn with it
        me["verifiedIncome"] = 1
        go("/user/downloadCertificate", stage.app) { withInt("Income_Verify_Type", 2) }
        stage.idleFor(1500)
        val download = stage.current as CertificateDownActivity
        // The first and last names typed above appear joined by a space and upper-cased: "Bob" and
        // "Stone" become BOB STONE in the real-name label.
        assertEquals(app.getString(R.string.label_certificate_real_name, "BOB STONE"),
            download.findViewById<TextView>(R.id.tv_real_name).text.toString())
        stage.click("tv_real_name")
        stage.idleFor(1500)
        // Tapping the real-name option must set displayType 2 on the submission and leave a
        // certificate attachment on the profile.
        assertEquals("drawn with the real name", 2, sent["displayType"])
        assertTrue((me["verifiedIncomeAttach"] as String).isNotEmpty())
    }

    @Test
    fun safeguardsLinkOpensTheSafeguardsPage() {
        signIn("1002")
        go("/user/verifyIncome", stage.app) { withInt("Income_Verify_Type", 2) }
        stage.idleFor(800)
        // The link is tapped by its text, the common privacy title string.
        stage.link(app.getString(com.ralrofen.common.R.string.privacyPolicy_title))
        stage.idleFor(800)
        // If the check fails, the message names the screen that is actually on top.
        assertTrue("safeguards page, not ${stage.current}", stage.current is PrivacySafeGuarderActivity)
    }
}
