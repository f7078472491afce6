/*
 * Checks that choosing a discreet icon stores its number under the "DiscreetIcon" preference and
 * enables the matching launcher alias while disabling the one picked before. pick() brings a row
 * on screen, taps it and confirms the dialog. state() asks the package manager for the enabled
 * setting of a component named after the app's package plus the alias.
 */
package com.ralrofen.module_center

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.discover.signIn
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Discreet app icon: picking an icon (after the confirm) switches the launcher alias. */
class DiscreetIconsTest : AppTest() {

    /**
     * Picking needs the row laid out: findViewHolderForAdapterPosition returns null for rows off
     * screen, and the !! would then throw.
     */
    private fun pick(position: Int) {
        val list = stage.current!!.findViewById<RecyclerView>(R.id.rv_icons)
        // Scrolling first and settling lets the list bind the holder for this position before it
        // is looked up.
        list.scrollToPosition(position)
        stage.settle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        stage.settle()
        // The tap only opens the confirm dialog; nothing is switched until "Yes" is clicked, and
        // the idle gives the switch time to finish.
        stage.click("\"Yes\"")
        stage.idleFor(500)
    }

    /**
     * For example, "DiscreetIcon3" becomes ComponentName(app, "<package>.DiscreetIcon3").
     */
    private fun state(alias: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.$alias"))

    @Test
    fun switchIconTwice() {
        signIn("1001")
        go("/tabAppCenter/discreet_icons", stage.app)
        stage.idleFor(1000)
        // Rows 9 and 11 hold icons 3 and 5 (the list starts with icons 6..11).
        pick(9)
        assertEquals(3, SharedPreferenceUtil.instance()["DiscreetIcon", 0] as Int)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("DiscreetIcon3"))
        pick(11)
        assertEquals(5, SharedPreferenceUtil.instance()["DiscreetIcon", 0] as Int)
        // Once icon 5 is chosen, the alias for icon 3 goes from enabled to disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("DiscreetIcon3"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("DiscreetIcon5"))
    }
}
