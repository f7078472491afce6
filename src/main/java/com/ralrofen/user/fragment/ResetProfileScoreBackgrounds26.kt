package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Shortest of these tail resets: pcNetWorth alone returns to white.
 */
private class ResetProfileScoreBackgrounds26(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      pcNetWorth.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
