package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the private note route with no extras.
 */
object PrivateNoteClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/private_note")
    }
}
