package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * One social-media badge on a profile: type is the network's code ("1".."6"), typeDescr its name
 * ("Facebook", "YouTube" ...), followersFormat the follower count as shown.
 */
data class SocialMediaBadgesUserEntity(
    var type: String = "",
    var typeDescr: String = "",
    var followersFormat: String = "",
) : Serializable
