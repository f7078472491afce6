/*
 * Turns a hobby label into display text by dropping one leading "# ". Any other string is returned
 * unchanged.
 */
package com.ralrofen.user.fragment

internal val hobbyPrefixStripper: (String) -> CharSequence = {
    it.removePrefix("# ")
}
