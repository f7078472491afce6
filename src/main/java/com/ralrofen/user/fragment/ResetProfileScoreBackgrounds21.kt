package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Resets pcReceivedHpvVaccine through pcNetWorth to white; rows before pcReceivedHpvVaccine keep
 * whatever background they already have.
 */
private class ResetProfileScoreBackgrounds21(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      pcReceivedHpvVaccine.setBackgroundColor(fragment.color(R.color.white))
      pcReligion.setBackgroundColor(fragment.color(R.color.white))
      layoutHobbies.setBackgroundColor(fragment.color(R.color.white))
      pcOccupation.setBackgroundColor(fragment.color(R.color.white))
      pcAnnualIncome.setBackgroundColor(fragment.color(R.color.white))
      pcNetWorth.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
