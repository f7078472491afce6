/*
 * Invoking this object navigates to the social media badges route, passing no postcard extras or
 * callbacks.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.router.go

internal object SocialMediaBadgesAction: () -> Unit {
    override fun invoke() {
        openSocialMediaBadges()
    }

    private fun openSocialMediaBadges() {
        go("/tabAppCenter/socialMediaBadges")
    }
}
