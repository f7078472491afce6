package com.ralrofen.common.data.entity

import java.io.Serializable

/** A user's current (device) location as shown to others. */
data class CurLocationEntity(var curAddress: String = "") : Serializable
