package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/**
 * Resets all profile score item backgrounds to white.
 */
internal class ProfileScoreColorReset(private val fragment: EditProfileFragment) : () -> Unit {
    /**
     * Every item is reset in one pass so none keeps an earlier color. An item added to the screen
     * must also be listed here, or it keeps its old background.
     */
    override fun invoke() {
        fragment.run {
            pcEyeColor.setBackgroundColor(color(R.color.white))
            pcHairColor.setBackgroundColor(color(R.color.white))
            pcEducation.setBackgroundColor(color(R.color.white))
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
            // layoutHobbies is a layout rather than a pc item, but it gets the same white reset.
            layoutHobbies.setBackgroundColor(color(R.color.white))
            pcOccupation.setBackgroundColor(color(R.color.white))
            pcAnnualIncome.setBackgroundColor(color(R.color.white))
            pcNetWorth.setBackgroundColor(color(R.color.white))
        }
    }
}
