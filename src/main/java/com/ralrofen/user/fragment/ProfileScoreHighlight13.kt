package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Same as ProfileScoreHighlight12 but leaves pcSchool's background untouched. The white reset
 * starts at pcHaveChildren and runs to pcNetWorth.
 */
class ProfileScoreHighlight13(
    private val fragment: EditProfileFragment
): () -> Unit {
    override fun invoke() {
        // Because the class implements () -> Unit, it is called as a plain function, and each call
        // repeats the whole reset.
        fragment.apply {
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
            layoutHobbies.setBackgroundColor(color(R.color.white))
            pcOccupation.setBackgroundColor(color(R.color.white))
            pcAnnualIncome.setBackgroundColor(color(R.color.white))
            pcNetWorth.setBackgroundColor(color(R.color.white))
        }
    }
}
