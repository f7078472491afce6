package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Skips layoutHeadLine; only layoutAboutMe and layoutAboutMyMatch are reset to white.
 */
private class ResetProfileScoreBackgrounds4(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      layoutAboutMe.setBackgroundColor(fragment.color(R.color.white))
      layoutAboutMyMatch.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
