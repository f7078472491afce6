/*
 * Signs in as user 1001, seeds a private-album request from user 1002 in the test store, and
 * accepts it on the access screen. It checks that the stored value changed, then switches to the
 * second page and checks that its shared list holds only user 1002.
 */
package com.ralrofen.user

import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.store
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ManagePhotoAccessActivity
import com.ralrofen.user.fragment.SharedPhotoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** A request to see my private album is accepted on the access screen; the server lets Bob in and the shared page lists him. */
class PhotoAccessTest : AppTest() {

    @Before
    fun signedOut() {
        UserManager.getInstance().user = null
        UserManager.getInstance().accessToken = null
    }

    @Test
    fun acceptedRequestIsShared() {
        stage.launch()
        stage.type("et_email", "alice@example.com")
        stage.type("et_password", "alice-pass-1")
        stage.click("next")
        stage.idleFor(1500)
        assertTrue("signed in", UserManager.getInstance().isLogin())
        // The bag is keyed by the (owner, requester) pair. bag creates the map if it is missing
        // and returns the shared instance.
        val access = store.bag("privateAlbumAccess") { HashMap<Pair<String, String>, Int>() }
        // The test seeds 2 here and expects 1 after accepting.
        access["1001" to "1002"] = 2

        go("/user/ManagePhotoAccess")
        stage.idleFor(1500)
        val screen = stage.current as ManagePhotoAccessActivity
        // Only one tvName is expected, the row of the seeded request.
        assertEquals("Bob", (stage.find("tvName") as android.widget.TextView).text.toString())
        stage.click("btnAccept")
        stage.idleFor(1500)

        assertEquals(1, access["1001" to "1002"])
        // The shared page is created only once the pager moves to it, so the fragment is looked up
        // afterwards.
        screen.findViewById<ViewPager2>(R.id.vpContent).currentItem = 1
        stage.idleFor(1500)
        val shared = screen.supportFragmentManager.fragments.filterIsInstance<SharedPhotoFragment>().single()
        // single() fails unless exactly one SharedPhotoFragment is attached.
        assertEquals(listOf("1002"), shared.dataList.map { (it as ManagePhotoUserEntity).userId })
    }
}
