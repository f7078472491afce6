package com.ralrofen.message.entity

import com.ralrofen.common.data.entity.LocationEntity

/**
 * The fun event a companion invitation / join request in a chat is about ([companionId]); times
 * in seconds, [type] a CompanionTypeEntity id (100: custom, see [otherEventDesc]). [joinStatus] 1
 * once the invitation or request was accepted.
 */
data class CompanionInfo(
    var companionId: String = "",
    var title: String = "",
    var type: Int = 0,
    var otherEventDesc: String? = null,
    var destination: LocationEntity? = null,
    var departureTime: Long = 0L,
    var expectedTime: Long = 0L,
    var joinStatus: Int = 0,
)
