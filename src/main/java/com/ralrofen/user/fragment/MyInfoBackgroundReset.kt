/*
 * When invoked, sets the background of 21 of the fragment's views to the white color resource,
 * from the height row through net worth, including the hobbies layout. It keeps no state beyond
 * the fragment reference, so calling it again gives the same result.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Implementing () -> Unit lets an instance be passed around or called as a plain no-argument
 * function. Being private, it is visible only inside this file.
 */
private class MyInfoBackgroundReset(val fragment: EditProfileFragment)
  : () -> Unit {

  override fun invoke() {
    // Inside apply, the view fields resolve on fragment. The white color is looked up again for
    // each view rather than once.
    fragment.apply {
      pcHeight.setBackgroundColor(fragment.color(R.color.white))
      pcLanguages.setBackgroundColor(fragment.color(R.color.white))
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
