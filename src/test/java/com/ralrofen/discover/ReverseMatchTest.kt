package com.ralrofen.discover

import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.discover.activity.ReverseMatchesActivity
import com.ralrofen.discover.fragment.ReverseMatchFragment
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Reverse matches are the users whose own wishes (gender, age) Mia fits. */
class ReverseMatchTest : AppTest() {

    @Test
    fun reverseMatchesListTheMenLookingForWomenOfMiasAgeAndFilterByGender() {
        signIn("1013")
        ARouter.getInstance().build("/discover/reverseMatches").navigation(stage.current ?: app)
        stage.idleFor(1500)
        val activity = stage.current as ReverseMatchesActivity
        val list = (activity.supportFragmentManager.fragments.single() as ReverseMatchFragment).rvList
        // Mia is a woman of 25: Bob (25-38), Jack (23-32) and Leo (25-36) look for women of her
        // age; Dave (26-36), Frank and Henry want older women, the women want men.
        assertEquals(setOf("1002", "1010", "1012"), users(list).toSet())
        stage.click("iv_filter")
        stage.click("\"Women\"")
        stage.idleFor(1500)
        assertEquals(emptyList<String>(), users(list))
        stage.click("iv_filter")
        stage.click("\"Men\"")
        stage.idleFor(1500)
        assertEquals(setOf("1002", "1010", "1012"), users(list).toSet())
    }
}
