/*
 * Walks the five-page sign-up screen by reaching views inside each page's fragment directly, then
 * checks the signed-in user and signs in again through the API. signedOut clears the user and
 * token before each test, so registration starts signed out. The run.launch property makes
 * stage.launch open RegisterDesignActivity and is cleared in finally. type focuses a field, sets
 * its text and settles; next asserts that the page's next button is enabled before clicking it and
 * waiting.
 */
package com.ralrofen.sign

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.run.AppTest
import com.ralrofen.sign.design.RegisterDesignActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Sign up step by step, then the new account signs in with its email and password. */
class RegisterTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    /**
     * Set once the activity has been launched; on, type and next cannot be used before that.
     */
    private lateinit var screen: RegisterDesignActivity

    /**
     * Pages are indexed 0 to 4 in screen.fragments, and the view is looked up inside that
     * fragment's view, so the page must already be created.
     */
    private fun <T : View> on(page: Int, id: Int): T = screen.fragments[page].requireView().findViewById(id)

    private fun type(page: Int, id: Int, text: String) {
        on<TextView>(page, id).apply { requestFocus(); this.text = text }
        stage.settle()
    }

    private fun next(page: Int, waitMs: Long = 300) {
        assertTrue("next of page $page enabled", on<View>(page, R.id.next).isEnabled)
        on<View>(page, R.id.next).performClick()
        stage.idleFor(waitMs)
    }

    @Test
    fun signUpCreatesAnAccountThatCanSignIn() {
        System.setProperty("run.launch", RegisterDesignActivity::class.java.name)
        try {
            stage.launch()
        } finally {
            System.clearProperty("run.launch")
        }
        screen = stage.current as RegisterDesignActivity
        stage.settle()
        // 1: I am a man; looking for women is proposed.
        on<RecyclerView>(0, R.id.gender_recycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        stage.settle()
        assertTrue(on<RecyclerView>(0, R.id.looking_recycler).findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<CheckBox>(R.id.cbOption).isChecked)
        next(0)
        // 2: birthday.
        on<View>(1, R.id.tv_birthday).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months start at zero, so month 2 is shown as 03 in the field below.
            updateDate(1990, 2, 4)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        stage.settle()
        assertEquals("1990-03-04", on<TextView>(1, R.id.tv_birthday).text.toString())
        next(1)
        // 3: account; a taken email is refused by the server.
        type(2, R.id.edit_name, "newbie")
        type(2, R.id.edit_email, "alice@example.com")
        type(2, R.id.edit_password, "secret-77")
        next(2, 1500)
        // The address is already taken, so the server refuses it and page 2 is still the resumed
        // page.
        assertEquals(2, screen.fragments.indexOfFirst { it.isResumed })
        type(2, R.id.edit_email, "new1@example.com")
        next(2, 1500)
        // 4: about.
        type(3, R.id.headline_input, "Hello there friend")
        type(3, R.id.about_me_input, "About me, in more than ten letters")
        type(3, R.id.about_match_input, "About my match, more than ten")
        next(3)
        // 5: one photo (as the photo picker hands it over), uploaded as the avatar, then sign-up.
        val photo = File(app.cacheDir, "reg_photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The photo arrives as the picker's event, holding one GalleryModel whose two paths point
        // to the same file.
        EventBusHelper.post(SelectedMutablePhotoEvent(listOf(GalleryModel(path = photo.path, truePath = photo.path)), 1))
        stage.settle()
        next(4, 3000)

        val user = UserManager.getInstance().user
        assertEquals("new1@example.com", user?.email)
        assertEquals("newbie", user?.username)
        assertTrue("the avatar was uploaded", user!!.avatar.isNotEmpty())
        // The new account signs in with its email and password.
        UserManager.getInstance().accessToken = null
        assertEquals(0, ApiService.api.signIn("new1@example.com", "secret-77", "").blockingFirst().code)
    }
}
