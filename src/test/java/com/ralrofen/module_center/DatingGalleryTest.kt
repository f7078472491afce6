/*
 * Drives the dating gallery end to end. User 1001 likes the first two of its three pictures, every
 * screen is closed, and the gallery is opened again to check the voted flags and like counts.
 * pictures() reads whatever the current screen's list adapter holds, so it is only meaningful
 * after the idle that lets the load finish.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Dating gallery: Alice likes two pictures; opened again, the gallery shows her likes. */
class DatingGalleryTest : AppTest() {

    /**
     * The unchecked cast assumes rv_list on the current activity is backed by a BaseQuickAdapter
     * of PictureEntity; a different adapter type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun pictures(): List<PictureEntity> =
        (stage.current!!.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<PictureEntity, *>).data

    @Test
    fun likeTwoPictures() {
        signIn("1001")
        go("/tabAppCenter/dating_gallery", stage.app)
        stage.idleFor(2000)
        assertEquals(3, pictures().size)
        stage.click("ib_like_picture[0]")
        stage.click("ib_like_picture[1]")
        stage.idleFor(1000)
        // Closing all screens makes the next go build a new gallery, so the second checks see
        // freshly loaded rows rather than rows changed in place.
        stage.closeAll()

        go("/tabAppCenter/dating_gallery", stage.app)
        stage.idleFor(2000)
        // Rows 0 and 1 were clicked and row 2 was not, which gives the expected [1, 1, 0].
        assertEquals(listOf(1, 1, 0), pictures().map { it.voted })
        assertEquals(listOf(1, 1, 0), pictures().map { it.likeCnt })
    }
}
