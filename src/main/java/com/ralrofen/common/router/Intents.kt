package com.ralrofen.common.router

import android.view.View
import com.ralrofen.common.manager.PageManger

/** Navigation helpers used from inside the main page. */
object Intents {

    /**
     * Switches the main page to tab [index] (0 discover, 1 app center, 2 messages, 3 contacts,
     * 4 me). [view] is a view of the calling page, which lives inside the main page.
     */
    fun selectTab(view: View, index: Int) {
        view.post { PageManger.getInstance().mainPageByIndex.value = index }
    }
}
