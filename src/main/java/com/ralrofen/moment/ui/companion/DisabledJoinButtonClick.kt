/*
 * Shared click handler that does nothing, so taps on the button have no effect.
 */
package com.ralrofen.moment.ui.companion

import android.view.View

internal object DisabledJoinButtonClick : (View) -> Unit {
    override fun invoke(it: View) {}
}
