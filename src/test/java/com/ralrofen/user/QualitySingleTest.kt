/*
 * Drives the quality-single flow for user 1001. The route opens the chooser with an empty JSON
 * object as its extra, and a tap on the work-experience label opens the form. The test fills the
 * title and content, hands a newly written JPEG to the form through its activity result as the
 * gallery would, and confirms. It then reads the record the server stored under advancedVerify,
 * which the @After removes so later tests start without it.
 */
package com.ralrofen.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.VerificationsQualitySingleActivity
import com.ralrofen.user.activity.VerifyQualitySingleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Alice sends her work experience, with a photo of the proof, for the quality-single review. */
class QualitySingleTest : AppTest() {

    @After
    fun restore() {
        store.users["1001"]!!.remove("advancedVerify")
    }

    @Test
    fun sendsWorkExperienceForReview() {
        signIn("1001")
        go("/user/verifyQualitySingle", stage.app) { withString("key_quality_single", "{}") }
        stage.idleFor(800)
        assertTrue(stage.current is VerifyQualitySingleActivity)
        // The label is wrapped in quotes because it is text shown on screen, unlike the bare view
        // id names passed elsewhere.
        stage.click("\"" + app.getString(R.string.label_quality_single_work_experience) + "\"")
        stage.idleFor(800)
        val form = stage.current as VerificationsQualitySingleActivity

        stage.type("et_quality_title", "Engineer at Acme")
        stage.type("et_quality_content", "Since 2019, building bridges")
        // A real 40×40 JPEG goes into the cache dir so that the picked asset's path points at a
        // readable image.
        val proof = File(app.cacheDir, "proof.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // the gallery hands the picked photo back
        val picks = Intent().putParcelableArrayListExtra("selected_assets", arrayListOf(AssetEntity(0L, proof.path, 1)))
        // onActivityResult is protected on Activity, so it is looked up there and made accessible.
        // Method.invoke still dispatches to the form's own override.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(form, 10001, Activity.RESULT_OK, picks)
        stage.click("tv_confirm")
        stage.idleFor(3000)

        @Suppress("UNCHECKED_CAST")
        val sent = (store.users["1001"]!!["advancedVerify"] as Map<String, Map<String, Any?>>)["2"]!!
        assertEquals(0, sent["status"])
        assertEquals("Engineer at Acme", sent["title"])
        assertTrue((sent["attach"] as String).isNotEmpty())
    }
}
