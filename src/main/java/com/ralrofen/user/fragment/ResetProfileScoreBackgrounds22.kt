package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Same as ResetProfileScoreBackgrounds21 minus pcReceivedHpvVaccine: only pcReligion through
 * pcNetWorth go back to white.
 */
private class ResetProfileScoreBackgrounds22(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      pcReligion.setBackgroundColor(fragment.color(R.color.white))
      layoutHobbies.setBackgroundColor(fragment.color(R.color.white))
      pcOccupation.setBackgroundColor(fragment.color(R.color.white))
      pcAnnualIncome.setBackgroundColor(fragment.color(R.color.white))
      pcNetWorth.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
