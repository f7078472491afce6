package com.ralrofen.common.data.entity

/** Match-or-not's advice on a photo. */
data class MatchNotSugEntity(var suggestion: String = "")
