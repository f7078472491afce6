/*
 * Asks the activity to unhide the profile, passing PostCompanionOrPhotosAction as the callback.
 */
package com.ralrofen.moment.ui.companion

class UnHideProfileThenPostAction(private val activity: CompanionAddActivity) : () -> Unit {
    override fun invoke() {
        activity.unHideProfile(PostCompanionOrPhotosAction(activity))
    }
}
