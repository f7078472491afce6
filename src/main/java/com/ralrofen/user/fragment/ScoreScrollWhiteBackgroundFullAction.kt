/*
 * Resets seventeen profile rows, from pcHairColor through pcNetWorth and including layoutHobbies,
 * to the common white background. The list matches scoreScrollWhiteBackgroundPartAction except
 * that it also includes pcHairColor. A row added to one of these functions is not picked up by the
 * other, so both lists need editing to stay in step. Each invocation repaints every row, even rows
 * that are already white.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * The white color is looked up again for every view. Each call sets only its own view, so the
 * order of the lines has no visible effect, and no row is restored to an earlier color afterward.
 */
internal fun scoreScrollWhiteBackgroundFullAction(fragment: EditProfileFragment): () -> Unit = {
    fragment.pcHairColor.setBackgroundColor(fragment.color(R.color.white))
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
