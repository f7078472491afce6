package com.ralrofen.user.fragment

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.color

class EditProfileFragment : BaseFragment() {

    /**
     * Must be assigned before initProfileScrollBackground runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userInfo: UserEntity

    // Greys out the empty fields of the profile sections flagged in the arguments.
    private fun initProfileScrollBackground() {

        // Each flag is null when the fragment has no arguments and false when the key is absent;
        // the checks below compare with true, so both cases leave every field white.
        val myBasics = arguments?.getBoolean("my_basics", false)
        val myInfo = arguments?.getBoolean("my_info", false)
        val myPersonality = arguments?.getBoolean("my_personality", false)
        val customizedTag = arguments?.getBoolean("customized_tags", false)

        // Every branch sets white explicitly, so running this again clears grey from fields that
        // have since been filled.
        layoutRelationShipStates.setBackgroundColor(
            if (userInfo.marital == 0 && myBasics == true)
                color(R.color.background_gray5)
            else
                color(R.color.white)
        )
        layoutZodiacSign.setBackgroundColor(
            if (userInfo.sign == 0 && myBasics == true)
                color(R.color.background_gray5)
            else
                color(R.color.white)
        )

        layoutHeadLine.setBackgroundColor(
            if (userInfo.headline.isEmpty() && myPersonality == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        layoutAboutMe.setBackgroundColor(
            if (userInfo.about.isEmpty() && myPersonality == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        layoutAboutMyMatch.setBackgroundColor(
            if (userInfo.matchAbout.isEmpty() && myPersonality == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcHeight.setBackgroundColor(
            if (userInfo.height == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcSchool.setBackgroundColor(
            if (userInfo.school == "" && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        // Greyed only when both the free-text detail (null or empty) and the occupation code 0L
        // are unset; either one keeps it white.
        pcOccupation.setBackgroundColor(
            if (userInfo.detailOccupation.isNullOrEmpty() && userInfo.occupation == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcAnnualIncome.setBackgroundColor(
            if (userInfo.income == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcNetWorth.setBackgroundColor(
            if (userInfo.netWorth == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcLanguages.setBackgroundColor(
            if (userInfo.language == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcBodyType.setBackgroundColor(
            if (userInfo.body == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcEyeColor.setBackgroundColor(
            if (userInfo.eyes == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcHairColor.setBackgroundColor(
            if (userInfo.hair == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcEducation.setBackgroundColor(
            if (userInfo.education == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcHaveChildren.setBackgroundColor(
            if (userInfo.haveChildren == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcWantChildren.setBackgroundColor(
            if (userInfo.wantChildren == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcEthnicity.setBackgroundColor(
            if (userInfo.ethnicity == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcPositiveSince.setBackgroundColor(
            if (userInfo.positiveSince == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        // Here -2L marks the unset value, not 0, so a stored 0 counts as answered and stays white.
        pcReceivedHpvVaccine.setBackgroundColor(
            if (userInfo.receivedGardasilVaccine == -2L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcSmoking.setBackgroundColor(
            if (userInfo.smoke == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcDrinking.setBackgroundColor(
            if (userInfo.drink == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcHavePets.setBackgroundColor(
            if (userInfo.pet == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcPoliticalBeliefs.setBackgroundColor(
            if (userInfo.politicalBelief == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcReligion.setBackgroundColor(
            if (userInfo.religion == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        // Hobbies follows my_info, not its own flag, and customized_tags == true keeps it white.
        // Because customizedTag is null without arguments, the == false test then fails too, so
        // hobbies is greyed only when arguments exist, customized_tags is false or absent, my_info
        // is true and hobby is 0L.
        layoutHobbies.setBackgroundColor(
            if (userInfo.hobby == 0L && customizedTag == false && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))
    }

}
