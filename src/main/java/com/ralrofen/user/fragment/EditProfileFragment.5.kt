package com.ralrofen.user.fragment

import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.user.fragment.editor.BasicInfoEditor
import com.ralrofen.user.fragment.editor.ExperienceEditor
import com.ralrofen.user.fragment.editor.FavoriteThingEditor
import com.ralrofen.user.fragment.editor.FriendlyJokesEditor
import com.ralrofen.user.fragment.editor.MainInfoEditor
import com.ralrofen.user.fragment.editor.MoreInfoBusinessEditor
import com.ralrofen.user.fragment.editor.MoreInfoEditor
import com.ralrofen.user.fragment.editor.MyFavoriteEditor
import com.ralrofen.user.fragment.editor.OccupationEditor
import com.ralrofen.user.fragment.editor.PersonalityEditor
import com.ralrofen.user.fragment.editor.PositiveSinceEditor
import com.ralrofen.user.fragment.editor.RecommendCommunityEditor
import com.ralrofen.user.fragment.editor.SchoolEditor
import com.ralrofen.user.fragment.editor.SpecificQuestionsEditor
import com.ralrofen.user.fragment.editor.SpotifyMusicEditor
import com.ralrofen.user.fragment.editor.VolunteerEditor
import com.ralrofen.user.fragment.editor.base.attachEditor
import com.ralrofen.user.fragment.utils.ProfileScrollHelper

class EditProfileFragment : BaseFragment() {

    /**
     * The editor fields stay null until initUserInfo runs, so code that reads them must allow for
     * null.
     */
    private var mainInfoEditor: MainInfoEditor? = null
    private var basicInfoEditor: BasicInfoEditor? = null
    private var schoolEditor: SchoolEditor? = null
    private var moreInfoEditor: MoreInfoEditor? = null
    private var moreInfoBusinessEditor: MoreInfoBusinessEditor? = null
    private var specificQuestionsEditor: SpecificQuestionsEditor? = null
    private var profileScrollHelper: ProfileScrollHelper? = null
    private var experienceEditor: ExperienceEditor? = null
    private var helpCenterEditor: HelpCenterEditor? = null

    private var occupationEditor: OccupationEditor? = null
    private var jokesEditor: FriendlyJokesEditor? = null
    private var volunteerEditor: VolunteerEditor? = null
    private var positiveSinceEditor: PositiveSinceEditor? = null
    private fun initUserInfo() {
        mainInfoEditor = MainInfoEditor(this).apply {
            attach()
        }.also {
            // Birthday changes adjust the "positive since" range
            it.setOnBirthdayChangeListener { birthday, gender ->
                positiveSinceEditor?.autoChangePositiveSince(gender, birthday)
            }
            it.setOnBasicInfoChangeListener { }
        }
        basicInfoEditor = BasicInfoEditor(this).apply {
            attach()
        }
        schoolEditor = SchoolEditor(this).apply {
            attach()
        }
        moreInfoEditor = MoreInfoEditor(this).apply {
            attach()
        }
        moreInfoBusinessEditor = MoreInfoBusinessEditor(this).apply {
            attach()
        }
        // The help center editor exists only when the has_help_center flag is true. Its section is
        // registered for scrolling only if profileScrollHelper is already set, so initScrollHelper
        // has to run before initUserInfo or that key is skipped.
        if (boolean__2(com.ralrofen.common.R.bool.has_help_center)) {
            helpCenterEditor = HelpCenterEditor(this).apply {
                attach()
            }.also { editor ->
                profileScrollHelper?.let {
                    it.addView("chosse_help_center" to editor.view_2)
                }
            }
        }

        specificQuestionsEditor = SpecificQuestionsEditor(this).apply {
            attach()
        }

        volunteerEditor = VolunteerEditor(this).apply {
            attach()
        }

        experienceEditor = ExperienceEditor(this).apply {
            attach()
        }
        occupationEditor = OccupationEditor(this).apply {
            attach()
        }
        jokesEditor = FriendlyJokesEditor(this).apply {
            attach()
        }
        // These editors are attached without being stored in a field, so this fragment keeps no
        // reference to them.
        attachEditor(this, MyFavoriteEditor::class.java)
        attachEditor(this, PersonalityEditor::class.java)
        attachEditor(this, RecommendCommunityEditor::class.java)
        attachEditor(this, SpotifyMusicEditor::class.java)
        attachEditor(this, FavoriteThingEditor::class.java)
        initVerifyPhoto()
        initComments()
        initAboutMe()
        initHeadline()
        initFirstDateIdea()
        initMyPreference()
        initLiveWith()
        initReceivedHpvVaccine()

        initIncome()
        initNetWorth()
        initHeight()
        initEye()
        initHair()
        initSign()
        initBody()
        initEducation()
        initEthnicity()
        initLanguage()
        initReligion()
        initSmoke()
        initDrink()
        initHaveChildren()
        initWantChildren()
        initMatchAbout()
        initMyLifeGoal()
        requestCustomizedTags()
        initMusic()

        initPoliticalBelief()
        initHavePet()
        initFunQuestion()
    }

    private fun initScrollHelper() {
        // requireActivity throws if the fragment is not attached to an activity, so this must run
        // only while it is attached.
        profileScrollHelper = ProfileScrollHelper(requireActivity().intent, svRoot).apply {
            // Each key is paired with the view inside svRoot that it refers to; a view that is
            // still null at this point is registered as null.
            addView("choose_income" to pcAnnualIncome)
            addView("choose_business" to layoutBusiness)
            addView("choose_quote" to layoutQuote)
            addView("choose_shape" to layoutBodyShape)
            addView("choose_condition" to layoutExperience)
            addView("choose_question" to layoutQuestion)
            addView("choose_more_info" to pcBodyType)
            addView("key_choose_music" to layoutMusic)
        }
    }

}
