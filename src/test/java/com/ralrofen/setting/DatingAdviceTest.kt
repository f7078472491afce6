/*
 * Posts two tips to the Planning the date category through add_advice, then opens the advice
 * screen, picks that category and reads the titles from the node adapter. post picks the category
 * row by its label. That label includes the count of tips already in the category, so it differs
 * between the two posts. Tips in category before-1 are removed before and after the test.
 */
package com.ralrofen.setting

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import com.ralrofen.setting.adapter.AdviceTitleNode
import org.junit.Assert.assertEquals
import org.junit.Test

/** Dating advice: two tips posted under "Planning the date" are read back by choosing that category. */
class DatingAdviceTest : AppTest() {

    private val tips get() = store.bag("adviceTips") { mutableListOf<MutableMap<String, Any?>>() }

    private fun post(title: String, text: String) {
        go("/setting/add_advice", stage.app)
        stage.idleFor(1500)
        stage.click("ll_content")
        // Example: before the first post the count is 0, so the label clicked is Planning the date
        // (0); before the second post it is 1.
        stage.click("\"Planning the date (${tips.count { it["categoryId"] == "before-1" }})\"")
        stage.type("et_title", title)
        stage.type("et_content", text)
        stage.click("cbAgreement")
        stage.click("send")
        stage.idleFor(1500)
        stage.click("\"Continue\"")
        stage.closeAll()
    }

    @Test
    fun postAndFilter() {
        signIn("1002")
        tips.removeAll { it["categoryId"] == "before-1" }
        post("Pick a place you know", "Somewhere you know well keeps you at ease on a first date.")
        post("Plan a short first date", "Coffee for an hour is easy to extend when it goes well.")

        go("/setting/advice", stage.app)
        stage.idleFor(1500)
        // The categories open expanded (BaseExpandNode's default): the sub-category is shown.
        stage.click("\"Planning the date (2)\"")
        stage.idleFor(1500)
        // Every node in the list is cast to AdviceTitleNode, so the list must hold only title
        // nodes. The titles are compared as a set, so their order is not checked.
        val list = stage.current!!.findViewById<RecyclerView>(com.ralrofen.setting.R.id.rv_list).adapter as BaseNodeAdapter
        assertEquals(setOf("Pick a place you know", "Plan a short first date"), list.data.map { (it as AdviceTitleNode).advice.title }.toSet())
        tips.removeAll { it["categoryId"] == "before-1" }
    }
}
