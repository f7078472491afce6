package com.ralrofen.module_center

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Life wish: Alice and Bob each write their wish and the life wish list shows both. */
class LifeWishTest : AppTest() {

    private val aliceWish = "To sail around the world with the one I love and see every ocean together."
    private val bobWish = "To open a small bakery by the sea and share fresh bread with the whole town."

    private fun write(user: String, wish: String) {
        signIn(user)
        go("/tabAppCenter/editLifeWish", stage.app)
        stage.idleFor(1500)
        // The editor's save button (the toolbar's right text); the class is named so that builds without this module still compile the test.
        val edit = stage.current!!
        assertTrue(edit.javaClass.name.endsWith("wish.EditMyWishActivity"))
        val save = edit.javaClass.getDeclaredField("rightText").apply { isAccessible = true }.get(edit) as TextView
        // The code's own check: a wish needs 50 characters, so an empty or short one cannot be saved.
        stage.type("et_content", "")
        assertFalse(save.isEnabled)
        stage.type("et_content", "To travel.")
        assertFalse(save.isEnabled)
        stage.type("et_content", wish)
        assertTrue(save.isEnabled)
        save.performClick()
        stage.idleFor(1500)
        stage.closeAll()
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun writeAndList() {
        write("1001", aliceWish)
        write("1002", bobWish)

        go("/tabAppCenter/lifeWishList", stage.app)
        stage.idleFor(2000)
        val wishes = (stage.current!!.findViewById<RecyclerView>(R.id.dataList).adapter as BaseQuickAdapter<MoreInfoStoryEntity, *>).data
        assertTrue(wishes.first { it.userId == "1001" }.content.contains(aliceWish))
        assertTrue(wishes.first { it.userId == "1002" }.content.contains(bobWish))
    }
}
