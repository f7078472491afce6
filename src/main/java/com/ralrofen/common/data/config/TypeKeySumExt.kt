package com.ralrofen.common.data.config

/** True when the bit-sum of option keys contains option [key] (key 0 only in a sum of 0). */
fun Long.includeValue(key: Long): Boolean = if (key == 0L) this == 0L else this and key == key

/** How many options (set bits) this bit-sum of option keys holds. */
fun Long.valueBinaryLength(): Int = java.lang.Long.bitCount(this)
