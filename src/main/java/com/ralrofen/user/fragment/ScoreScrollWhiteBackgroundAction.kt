/*
 * Returns an action that paints the relationship-status and zodiac-sign layouts with the common
 * white color. The color is resolved through the fragment on each call.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

internal fun scoreScrollWhiteBackgroundAction(fragment: EditProfileFragment): () -> Unit = {
    fragment.layoutRelationShipStates.setBackgroundColor(fragment.color(R.color.white))
    fragment.layoutZodiacSign.setBackgroundColor(fragment.color(R.color.white))
}
