package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Drops pcHeight and pcLanguages from the ResetProfileScoreBackgrounds6 list; pcBodyType onward go
 * back to white.
 */
private class ResetProfileScoreBackgrounds8(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    fragment.apply {
      // Every call only sets its own view's background, so none depends on an earlier one in this
      // list.
      pcBodyType.setBackgroundColor(fragment.color(R.color.white))
      pcEyeColor.setBackgroundColor(fragment.color(R.color.white))
      pcHairColor.setBackgroundColor(fragment.color(R.color.white))
      pcEducation.setBackgroundColor(fragment.color(R.color.white))
      pcSchool.setBackgroundColor(fragment.color(R.color.white))
      pcHaveChildren.setBackgroundColor(fragment.color(R.color.white))
      pcWantChildren.setBackgroundColor(fragment.color(R.color.white))
      pcEthnicity.setBackgroundColor(fragment.color(R.color.white))
      pcSmoking.setBackgroundColor(fragment.color(R.color.white))
      pcDrinking.setBackgroundColor(fragment.color(R.color.white))
      pcHavePets.setBackgroundColor(fragment.color(R.color.white))
      pcPoliticalBeliefs.setBackgroundColor(fragment.color(R.color.white))
      pcPositiveSince.setBackgroundColor(fragment.color(R.color.white))
      pcReceivedHpvVaccine.setBackgroundColor(fragment.color(R.color.white))
      pcReligion.setBackgroundColor(fragment.color(R.color.white))
      layoutHobbies.setBackgroundColor(fragment.color(R.color.white))
      pcOccupation.setBackgroundColor(fragment.color(R.color.white))
      pcAnnualIncome.setBackgroundColor(fragment.color(R.color.white))
      pcNetWorth.setBackgroundColor(fragment.color(R.color.white))
    }
  }
}
