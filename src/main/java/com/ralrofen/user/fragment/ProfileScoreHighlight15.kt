package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Resets pcEthnicity through pcNetWorth to white. pcSchool, pcHaveChildren and pcWantChildren keep
 * whatever background they already have.
 */
class ProfileScoreHighlight15(
    private val fragment: EditProfileFragment
): () -> Unit {
    override fun invoke() {
        // The order here follows the same sequence as the other classes in this family.
        fragment.apply {
            pcEthnicity.setBackgroundColor(color(R.color.white))
            pcSmoking.setBackgroundColor(color(R.color.white))
            pcDrinking.setBackgroundColor(color(R.color.white))
            pcHavePets.setBackgroundColor(color(R.color.white))
            pcPoliticalBeliefs.setBackgroundColor(color(R.color.white))
            pcPositiveSince.setBackgroundColor(color(R.color.white))
            pcReceivedHpvVaccine.setBackgroundColor(color(R.color.white))
            pcReligion.setBackgroundColor(color(R.color.white))
            layoutHobbies.setBackgroundColor(color(R.color.white))
            pcOccupation.setBackgroundColor(color(R.color.white))
            pcAnnualIncome.setBackgroundColor(color(R.color.white))
            pcNetWorth.setBackgroundColor(color(R.color.white))
        }
    }
}
