/*
 * When invoked, sets the backgrounds of the fragment's headline, about-me and about-my-match
 * layouts to white, as MyInfoBackgroundReset does for the detail rows.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

private class MyPersonalityBackgroundReset(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      layoutHeadLine.setBackgroundColor(fragment.color(R.color.white))
      layoutAboutMe.setBackgroundColor(fragment.color(R.color.white))
      layoutAboutMyMatch.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
