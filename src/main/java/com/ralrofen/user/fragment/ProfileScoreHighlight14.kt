package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Resets pcWantChildren through pcNetWorth to white, leaving pcSchool and pcHaveChildren as they
 * are. A new view in this family must be added to every class whose range covers its position.
 */
class ProfileScoreHighlight14(
    private val fragment: EditProfileFragment
): () -> Unit {
    override fun invoke() {
        fragment.apply {
            pcWantChildren.setBackgroundColor(color(R.color.white))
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
