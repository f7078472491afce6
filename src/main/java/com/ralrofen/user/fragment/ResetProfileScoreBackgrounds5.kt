package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Resets layoutAboutMyMatch only; the other two layout blocks keep their colour.
 */
private class ResetProfileScoreBackgrounds5(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      layoutAboutMyMatch.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
