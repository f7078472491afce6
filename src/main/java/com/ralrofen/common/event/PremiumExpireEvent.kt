package com.ralrofen.common.event

/** Posted when the premium state was checked; expired is true when the membership ran out. */
data class PremiumExpireEvent(val expired: Boolean)
