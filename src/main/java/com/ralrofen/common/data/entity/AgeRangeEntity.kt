/*
 * An age range with bounds min and max, both zero by default.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class AgeRangeEntity(
    var min: Int = 0,
    var max: Int = 0,
) : Serializable
