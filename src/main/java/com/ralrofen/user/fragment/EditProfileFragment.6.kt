package com.ralrofen.user.fragment

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.user.fragment.utils.ProfileScoreScrollHelper
import com.ralrofen.user.fragment.utils.showProfileScorePopWindow

/**
 * Edit-profile screen. For each group of profile fields it picks the first one still unset,
 * registers it with the profile score scroll helper and usually shows a prompt anchored to it.
 */
class EditProfileFragment : BaseFragment() {

    /**
     * Must be assigned before initProfileScoreScrollHelper runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userInfo: UserEntity

    //Profile Score
    private var profileScoreScrollHelper: ProfileScoreScrollHelper? = null

    // Works out which profile items the user has not filled in yet, adds one item per group to the
    // profile score scroll helper, and for most missing items schedules a prompt pointing at it.
    private fun initProfileScoreScrollHelper() {
        // These are nullable Booleans. When the fragment has no arguments bundle, all four are
        // null rather than false. The "== true" checks below then treat the group as not
        // requested.
        val mMyBasics = arguments?.getBoolean("my_basics", false)
        val mMyInfo = arguments?.getBoolean("my_info", false)
        val mMyPersonality = arguments?.getBoolean("my_personality", false)
        val mCustomizedTags = arguments?.getBoolean("customized_tags", false)
        // This local hides the field of the same name. The field is only assigned once every group
        // has added its view.
        var profileScoreScrollHelper = ProfileScoreScrollHelper(
            requireActivity().intent,
            svRoot
        )
        // All prompts share this delay. Each of the three when blocks can post one prompt, so up
        // to three popups are scheduled for the same 800 ms mark.
        val myInfoUpdateIntervalTime = 800L
        // Branch order is priority order. Only the first unset field gets added, so marital status
        // wins over zodiac sign.
        when {
            userInfo.marital == 0 && mMyBasics == true -> {
                //Marital status
                profileScoreScrollHelper.addView("my_basics" to layoutRelationShipStates)
                LifecycleHandler(this).postDelayed({
                    // Tapping the prompt calls performClick on the anchor view, so it opens the
                    // same editor as tapping the row itself.
                    showProfileScorePopWindow(
                        requireActivity(),
                        layoutRelationShipStates,
                        { layoutRelationShipStates.performClick() },
                        string(com.ralrofen.common.R.string.add_your_basic_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            // Zodiac sign is only considered when marital status is already set.
            userInfo.sign == 0 && mMyBasics == true -> {
                //Zodiac sign
                profileScoreScrollHelper.addView("my_basics" to layoutZodiacSign)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        layoutZodiacSign,
                        { layoutZodiacSign.performClick() },
                        string(com.ralrofen.common.R.string.add_your_basic_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            else -> {
                //Occupation
                profileScoreScrollHelper.addView("my_basics" to pcOccupation)
            }
        }
        when {
            // Same first-match rule for the personality group: headline, then about me, then about
            // my match.
            userInfo.headline.isEmpty() && mMyPersonality == true -> {
                //HeadLine
                profileScoreScrollHelper.addView("my_personality" to layoutHeadLine)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        layoutHeadLine,
                        { layoutHeadLine.performClick() },
                        string(com.ralrofen.common.R.string.add_your_profile_answers_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.about.isEmpty() && mMyPersonality == true -> {
                //AboutMe
                profileScoreScrollHelper.addView("my_personality" to layoutAboutMe)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        layoutAboutMe,
                        { layoutAboutMe.performClick() },
                        string(com.ralrofen.common.R.string.add_your_profile_answers_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.matchAbout.isEmpty() && mMyPersonality == true -> {
                //AboutMyMatch
                profileScoreScrollHelper.addView("my_personality" to layoutAboutMyMatch)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        layoutAboutMyMatch,
                        { layoutAboutMyMatch.performClick() },
                        string(com.ralrofen.common.R.string.add_your_profile_answers_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            // Neither this branch nor the else branch posts a prompt. Both register the
            // first-date-ideas layout under its own key.
            userInfo.personality == 0L && mMyPersonality == true -> {
                profileScoreScrollHelper.addView("choose_first_date_ideas" to layoutFirstIdeas)
            }
            else -> {
                profileScoreScrollHelper.addView("choose_first_date_ideas" to layoutFirstIdeas)
            }
        }
        when {
            // Only the first unset field in this order gets a view and a prompt. Reordering the
            // branches changes which field the user is sent to.
            userInfo.height == 0 && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcHeight)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcHeight,
                        { pcHeight.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.language == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcLanguages)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcLanguages,
                        { pcLanguages.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.body == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcBodyType)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcBodyType,
                        { pcBodyType.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.eyes == 0 && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcEyeColor)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcEyeColor,
                        { pcEyeColor.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.hair == 0 && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcHairColor)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcHairColor,
                        { pcHairColor.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.education == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcEducation)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcEducation,
                        { pcEducation.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            // School is tested against the empty string, while most other fields here are tested
            // against zero.
            userInfo.school == "" && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcSchool)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcSchool,
                        { pcSchool.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.haveChildren == 0 && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcHaveChildren)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcHaveChildren,
                        { pcHaveChildren.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.wantChildren == 0 && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcWantChildren)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcWantChildren,
                        { pcWantChildren.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.ethnicity == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcEthnicity)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcEthnicity,
                        { pcEthnicity.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.smoke == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcSmoking)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcSmoking,
                        { pcSmoking.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.drink == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcDrinking)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcDrinking,
                        { pcDrinking.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.pet == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcHavePets)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcHavePets,
                        { pcHavePets.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.politicalBelief == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcPoliticalBeliefs)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcPoliticalBeliefs,
                        { pcPoliticalBeliefs.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            (userInfo.positiveSince == 0L && mMyInfo == true) && boolean__2(com.ralrofen.common.R.bool.need_living_with) -> {
                profileScoreScrollHelper.addView("my_info" to pcPositiveSince)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcPositiveSince,
                        { pcPositiveSince.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            (userInfo.receivedGardasilVaccine == -2L && mMyInfo == true) && boolean__2(com.ralrofen.common.R.bool.is_show_hpv_vaccine) -> {
                profileScoreScrollHelper.addView("my_info" to pcReceivedHpvVaccine)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcReceivedHpvVaccine,
                        { pcReceivedHpvVaccine.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.religion == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcReligion)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcReligion,
                        { pcReligion.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            // This check needs mCustomizedTags to equal false. With no arguments bundle it is
            // null, so this branch is skipped even when mMyInfo is true.
            userInfo.hobby == 0L && mCustomizedTags == false && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to layoutHobbies)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        layoutHobbies,
                        { layoutHobbies.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            // Occupation counts as missing only when both the free-text detail is null or empty
            // and the coded occupation is 0. Either one being set skips it.
            userInfo.detailOccupation.isNullOrEmpty() && userInfo.occupation == 0L && mMyInfo == true -> {
                // pcOccupation can also be added under "my_basics" by the first block's else
                // branch. Both entries may then exist with different keys.
                profileScoreScrollHelper.addView("my_info" to pcOccupation)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcOccupation,
                        { pcOccupation.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            userInfo.income == 0L && mMyInfo == true -> {
                profileScoreScrollHelper.addView("my_info" to pcAnnualIncome)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcAnnualIncome,
                        { pcAnnualIncome.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            // Net worth is considered only when the app_need_net_worth boolean resource is true.
            userInfo.netWorth == 0L && mMyInfo == true && boolean__2(com.ralrofen.common.R.bool.app_need_net_worth) -> {
                profileScoreScrollHelper.addView("my_info" to pcNetWorth)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        pcNetWorth,
                        { pcNetWorth.performClick() },
                        string(com.ralrofen.common.R.string.add_your_info_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
            else -> {
                // Reached when my_info was not requested or every field above is set. Hair color
                // is registered without a prompt.
                profileScoreScrollHelper.addView("my_info" to pcHairColor)
            }
        }
        // Until this point the field keeps its previous value, which starts as null. The delayed
        // prompts do not read it.
        this.profileScoreScrollHelper = profileScoreScrollHelper
    }

}
