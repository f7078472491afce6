package com.ralrofen.common

/** Preference key of the wink (item or custom wink id) last chosen in the wink dialog; "" = none yet. */
const val KEY_WINK = "KEY_WINK"
