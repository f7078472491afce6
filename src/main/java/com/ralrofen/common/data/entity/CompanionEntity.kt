package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable
import java.util.TimeZone

/**
 * One fun event (companion post). Times are unix seconds; [type] is a CompanionTypeEntity id
 * (100 = custom, described by [otherEventDesc]).
 */
data class CompanionEntity(
    var companionId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var location: LocationEntity? = null,
    var title: String = "",
    var describe: String = "",
    var type: Int = 0,
    var otherEventDesc: String? = null,
    var destination: LocationEntity? = null,
    var detailLocation: String? = null,
    var departureTime: Long = 0L,
    var expectedTime: Long = 0L,
    var timezoneAbbr: String = "",
    var backGroundUrl: String? = null,
    var attachments: ArrayList<PhotoEntity>? = null,
    /** 1 active (others may be invited), other values closed. */
    var status: Int = 1,
    /** 1 when anyone may attend without a request. */
    var anyoneCanAttend: Int = 0,
    /** 0 attend/request, 1 invite, 2 attending, 3 requested, 4 accept invite. */
    var buttonStatus: Int = 0,
    /** 1 once the signed-in user asked to join. */
    var asked: Int = 0,
    /** 1 once the signed-in user asked the host to hold an ended event again. */
    var reHost: Int = 0,
    var liked: Int = 0,
    var likedCnt: Int = 0,
    var commentsCnt: Int = 0,
    var attendeesNum: Int = 0,
    var attendees: MutableList<CompanionAttendEntity>? = null,
    /** 1 when the host hides the profile; [hiddenGender] hides it from that gender only. */
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {

    val isSelf: Boolean get() = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    /** The event has ended ([expectedTime] is its end). */
    @get:JvmName("expired")
    val isExpired: Boolean get() = expectedTime * 1000 < System.currentTimeMillis()

    fun isExpired(): Boolean = isExpired

    @get:JvmName("askedFlag")
    val isAsked: Int get() = asked

    fun isAsked(): Int = asked

    @get:JvmName("reHostFlag")
    val isReHost: Int get() = reHost

    fun isReHost(): Int = reHost

    val companionOwnerId: String get() = userId

    /** The zone [timezoneAbbr] names, or the device's zone when it names none. */
    val timeZone: TimeZone get() = TimeZone.getTimeZone(timezoneAbbr).takeIf { it.id == timezoneAbbr } ?: TimeZone.getDefault()

    /** The host's profile is hidden from the signed-in user, fully or by gender. */
    fun needHidden(): Boolean = !isSelf &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
