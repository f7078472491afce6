/*
 * Starts ChooseMapActivity with a current location at 48.8, 2.3 and types a search. It clicks the
 * first result and reads the result the activity set, through Robolectric's shadow.
 */
package com.ralrofen.common.activity

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.run.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** "/common/chooseMap": the place picked is answered to the caller. */
class ChooseMapTest : AppTest() {

    @Test
    fun pickedPlaceIsReturned() {
        val intent = Intent(app, ChooseMapActivity::class.java)
            .putExtra("RESULT_CURRENT_LOCATION_STR", """{"latitude":48.8,"longitude":2.3}""")
        val activity = Robolectric.buildActivity(ChooseMapActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.etSearchPlace).setText("par")
        stage.idleFor(300)
        val list = activity.findViewById<RecyclerView>(R.id.rvPlaces)
        // The list is measured and laid out by hand at 1080 by 1920 so its view holders exist.
        // Without this, findViewHolderForAdapterPosition(0) returns null and the !! throws.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("Paris, France", shadow.resultIntent.getStringExtra("RESULT_LOCATION_STR"))
        // The returned latitude is compared with a tolerance of 1e-6.
        assertEquals(48.8566, shadow.resultIntent.getDoubleExtra("RESULT_LATITUDE_KEY", 0.0), 1e-6)
    }
}
