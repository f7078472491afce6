package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Starts at layoutHobbies; pcReligion and every earlier row keep their current background colour.
 */
private class ResetProfileScoreBackgrounds23(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      layoutHobbies.setBackgroundColor(fragment.color(R.color.white))
      pcOccupation.setBackgroundColor(fragment.color(R.color.white))
      pcAnnualIncome.setBackgroundColor(fragment.color(R.color.white))
      pcNetWorth.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
