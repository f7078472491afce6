package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Resets pcSchool through pcNetWorth to a white background. ProfileScoreHighlight13 resets the
 * same views minus pcSchool, and each higher-numbered class drops one more view from the front of
 * this list.
 */
class ProfileScoreHighlight12(
    private val fragment: EditProfileFragment
): () -> Unit {
    override fun invoke() {
        fragment.apply {
            pcSchool.setBackgroundColor(color(R.color.white))
            pcHaveChildren.setBackgroundColor(color(R.color.white))
            pcWantChildren.setBackgroundColor(color(R.color.white))
            pcEthnicity.setBackgroundColor(color(R.color.white))
            pcSmoking.setBackgroundColor(color(R.color.white))
            pcDrinking.setBackgroundColor(color(R.color.white))
            pcHavePets.setBackgroundColor(color(R.color.white))
            pcPoliticalBeliefs.setBackgroundColor(color(R.color.white))
            pcPositiveSince.setBackgroundColor(color(R.color.white))
            pcReceivedHpvVaccine.setBackgroundColor(color(R.color.white))
            pcReligion.setBackgroundColor(color(R.color.white))
            // layoutHobbies sits between pcReligion and pcOccupation in every list of this family,
            // so keep that slot when reordering.
            layoutHobbies.setBackgroundColor(color(R.color.white))
            pcOccupation.setBackgroundColor(color(R.color.white))
            pcAnnualIncome.setBackgroundColor(color(R.color.white))
            pcNetWorth.setBackgroundColor(color(R.color.white))
        }
    }
}
