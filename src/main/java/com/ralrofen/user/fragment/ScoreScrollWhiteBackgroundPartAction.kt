/*
 * Resets sixteen profile rows, from pcEducation through pcNetWorth and including layoutHobbies, to
 * the common white background. The list is that of scoreScrollWhiteBackgroundFullAction without
 * pcHairColor, so hair color keeps whatever background it had. The two functions are kept
 * separately, so a row added to one must also be added to the other to keep them consistent.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Each line looks up the white color again and sets only its own view. The lines can be reordered
 * freely, and nothing is changed back afterward.
 */
internal fun scoreScrollWhiteBackgroundPartAction(fragment: EditProfileFragment): () -> Unit = {
    fragment.pcEducation.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcSchool.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcHaveChildren.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcWantChildren.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcEthnicity.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcSmoking.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcDrinking.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcHavePets.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcPoliticalBeliefs.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcPositiveSince.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcReceivedHpvVaccine.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcReligion.setBackgroundColor(fragment.color(R.color.white))
    fragment.layoutHobbies.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcOccupation.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcAnnualIncome.setBackgroundColor(fragment.color(R.color.white))
    fragment.pcNetWorth.setBackgroundColor(fragment.color(R.color.white))
}
