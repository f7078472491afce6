/*
 * Signs user 1001 in, hosts the Me tab fragment, taps its verification entry and inspects the
 * hub's adapter rows. The first test checks the status and title of the photo and email rows and
 * their place after the verified header. The second checks that an icon view is visible.
 */
package com.ralrofen.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.discover.host
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.VerificationsActivity
import com.ralrofen.user.adapter.VerificationAdapter
import com.ralrofen.user.fragment.TabMeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The verifications hub (opened from the Me tab) lists what the server's profile says Alice has verified. */
class VerificationsTest : AppTest() {

    @Test
    fun hubListsAlicesVerifications() {
        signIn("1001")
        // Me → Verification
        host(TabMeFragment()).requireView().findViewById<View>(R.id.lnlVerification).performClick()
        stage.idleFor(2500)
        val screen = stage.current as VerificationsActivity
        val rows = (screen.findViewById<RecyclerView>(R.id.rvVerify).adapter as VerificationAdapter).data

        // Alice's seed profile: photo verified, email verified.
        val photo = rows.first { it.type == 0 }
        // first throws if no row has the given type, so a missing photo or email row fails the
        // test.
        val email = rows.first { it.type == 4 }
        assertEquals(1, photo.status)
        assertEquals(1, email.status)
        assertEquals(screen.getString(R.string.photo_verified), photo.title)
        // verified rows come after the "verified" header
        val header = rows.indexOfFirst { it.type == -1 && it.title == screen.getString(R.string.label_verify_already) }
        // indexOfFirst gives -1 when the header is missing, so header >= 0 is checked before the
        // two row positions.
        assertTrue(header >= 0 && rows.indexOf(photo) > header && rows.indexOf(email) > header)
        // Every row whose type is not -1 must be a VerificationsEntity.
        assertTrue(rows.filter { it.type != -1 }.all { it is VerificationsEntity })
    }

    @Test
    fun rowsShowTheirIcons() {
        signIn("1001")
        host(TabMeFragment()).requireView().findViewById<View>(R.id.lnlVerification).performClick()
        stage.idleFor(2500)
        val screen = stage.current as VerificationsActivity
        // View.findViewById returns the first match in the list's subtree, so only one row's icon
        // is checked. If no row is bound it returns null, and reading visibility throws.
        val icon = screen.findViewById<RecyclerView>(R.id.rvVerify).findViewById<View>(R.id.ivVerify)
        assertEquals(View.VISIBLE, icon.visibility)
    }
}
