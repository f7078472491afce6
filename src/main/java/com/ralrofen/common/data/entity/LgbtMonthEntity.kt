package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The pride month state of the signed-in user: gotPrideBadge is 1 once the badge is lit,
 * lastPrideBadgePopupTime the Unix seconds the pride page was last shown (0 = never).
 */
data class LgbtMonthEntity(
    var gotPrideBadge: Int = 0,
    var lastPrideBadgePopupTime: Long = 0L,
) : Serializable
