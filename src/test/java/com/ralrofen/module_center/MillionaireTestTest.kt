package com.ralrofen.module_center

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Millionaire test: Alice takes the millionaire test, Bob the billionaire one; each result is kept and shown again. */
class MillionaireTestTest : AppTest() {

    /** Takes test [type], always picking option [pick] (0 = the richest answer), and gives the result's score text. */
    private fun take(user: String, type: Int, pick: Int): String {
        signIn(user)
        go("/tabAppCenter/millionaire_test", stage.app) { withInt("test_type", type) }
        stage.idleFor(1500)
        stage.click("startBtn")
        stage.idleFor(1500)
        repeat(10) { i ->
            val list = stage.find("rvContent") as RecyclerView
            list.measure(1080 or (1 shl 30), 1920 or (1 shl 30)); list.layout(0, 0, 1080, 1920)
            stage.idleFor(200)
            val question = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ViewGroup>(R.id.questionView)
            // The first child is the question, the options follow.
            question.getChildAt(1 + pick).performClick()
            stage.idleFor(300)
            // The back key asks "LEAVE THE TEST?": Stay keeps the test going.
            if (i == 0) { stage.back(); stage.click("\"Stay\""); }
        }
        stage.idleFor(1500)
        return (stage.find("tv_score") as TextView).text.toString()
    }

    private fun reopen(user: String, type: Int): String {
        stage.closeAll()
        signIn(user)
        go("/tabAppCenter/millionaire_test", stage.app) { withInt("test_type", type) }
        stage.idleFor(1500)
        return (stage.find("tv_score") as TextView).text.toString()
    }

    @Test
    fun takeAndSeeAgain() {
        assertEquals("Millionaire material!", take("1001", 1, 0))
        assertEquals("You have a 0.0% chance", take("1002", 2, 3))
        assertEquals("Millionaire material!", reopen("1001", 1))
        assertEquals("You have a 0.0% chance", reopen("1002", 2))
    }
}
