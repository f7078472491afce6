package com.ralrofen.user.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.user.R
import com.ralrofen.user.adapter.EditPhotoAdapter
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter
import com.ralrofen.user.fragment.editor.BasicInfoEditor
import com.ralrofen.user.fragment.editor.ExperienceEditor
import com.ralrofen.user.fragment.editor.FriendlyJokesEditor
import com.ralrofen.user.fragment.editor.MainInfoEditor
import com.ralrofen.user.fragment.editor.MoreInfoBusinessEditor
import com.ralrofen.user.fragment.editor.MoreInfoEditor
import com.ralrofen.user.fragment.editor.OccupationEditor
import com.ralrofen.user.fragment.editor.PositiveSinceEditor
import com.ralrofen.user.fragment.editor.SchoolEditor
import com.ralrofen.user.fragment.editor.SpecificQuestionsEditor
import com.ralrofen.user.fragment.editor.VolunteerEditor
import com.ralrofen.user.fragment.utils.ProfileScoreScrollHelper
import com.ralrofen.user.fragment.utils.ProfileScrollHelper
import com.ralrofen.user.infoStuff.StuffDataViewModel
import com.ralrofen.user.infoStuff.helper.ProfileViewUpdateHelper
import com.ralrofen.user.view.UploadingPopup
import java.util.ArrayList

/**
 * Fragment for editing a user profile; it holds an editor for each profile section and binds the
 * rows and section layouts it fills in.
 */
class EditProfileFragment : BaseFragment() {

    /**
     * Each editor starts null and stays null until assigned, so every use must handle the null
     * case.
     */
    private var mainInfoEditor: MainInfoEditor? = null
    private var basicInfoEditor: BasicInfoEditor? = null
    private var occupationEditor: OccupationEditor? = null
    private var schoolEditor: SchoolEditor? = null
    private var positiveSinceEditor: PositiveSinceEditor? = null
    private var specificQuestionsEditor: SpecificQuestionsEditor? = null
    private var volunteerEditor: VolunteerEditor? = null
    private var experienceEditor: ExperienceEditor? = null
    private var jokesEditor: FriendlyJokesEditor? = null
    private var helpCenterEditor: HelpCenterEditor? = null
    private var moreInfoEditor: MoreInfoEditor? = null
    private var moreInfoBusinessEditor: MoreInfoBusinessEditor? = null
    private var uploadingPopup: UploadingPopup? = null
    private var firstDateIdeaPhotoAdapter: MoreInfoGalleryAdapter? = null
    private var userInfo: UserEntity? = null
    private var mPhotoAdapter: EditPhotoAdapter? = null
    private val rvEditProfilePhoto: RecyclerView by bind(R.id.rvEditProfilePhoto)
    private val tvCommentsOnMyProfile: TextView by bind(R.id.tvCommentsOnMyProfile)
    private val tvHeadlineContent: ExpandableTextView by bind(R.id.tvHeadlineContent)
    private val tvAboutMeContent: ExpandableTextView by bind(R.id.tvAboutMeContent)
    /**
     * This row and those down to pcHairColor, plus pcEducation and pcEthnicity, are public, unlike
     * most bindings here, so code outside the fragment can reach them directly.
     */
    val pcAnnualIncome: ProfileChooseItemView by bind(R.id.pc_annual_income)
    val pcPositiveSince: ProfileChooseItemView by bind(R.id.pc_positive_since)
    val pcReceivedHpvVaccine: ProfileChooseItemView by bind(R.id.pc_received_hpv_vaccine)
    val pcNetWorth: ProfileChooseItemView by bind(R.id.pc_net_worth)
    val pcHeight: ProfileChooseItemView by bind(R.id.pc_height)
    val pcBodyType: ProfileChooseItemView by bind(R.id.pc_body_type)
    val pcEyeColor: ProfileChooseItemView by bind(R.id.pc_eye_color)
    val pcHairColor: ProfileChooseItemView by bind(R.id.pc_hair_color)
    private val pcSign: ProfileChooseItemView by bind(R.id.pc_sign)
    val pcEducation: ProfileChooseItemView by bind(R.id.pc_education)
    val pcEthnicity: ProfileChooseItemView by bind(R.id.pc_ethnicity)
    private val pcSchool: ProfileChooseItemView by bind(R.id.pc_school)
    private val pcOccupation: ProfileChooseItemView by bind(R.id.pc_occupation)
    private val pcLanguages: ProfileChooseItemView by bind(R.id.pc_languages)
    private val pcPoliticalBeliefs: ProfileChooseItemView by bind(R.id.pc_political_beliefs)
    private val pcReligion: ProfileChooseItemView by bind(R.id.pc_religion)
    private val pcSmoking: ProfileChooseItemView by bind(R.id.pc_smoking)
    private val pcDrinking: ProfileChooseItemView by bind(R.id.pc_drinking)
    private val pcHaveChildren: ProfileChooseItemView by bind(R.id.pc_have_children)
    private val pcWantChildren: ProfileChooseItemView by bind(R.id.pc_want_children)
    private val pcHavePets: ProfileChooseItemView by bind(R.id.pc_have_pets)
    private val layoutBusiness: View by bind(R.id.layout_business_story)
    private val layoutBodyShape: View by bind(R.id.layout_body_shape_story)
    private val layoutQuote: View by bind(R.id.layout_quote_story)
    private val layoutExperience: View by bind(R.id.layout_experience)
    private val groupVerified: View by bind(R.id.group_verified)
    private val tvAboutMyMatchContent: TextView by bind(R.id.tvAboutMyMatchContent)
    private val tvAboutMyGoalContent: TextView by bind(R.id.tvAboutMyGoalContent)
    private val tvAddHobbies: TextView by bind(R.id.tvAddHobbies)
    private val flowlayoutHobbies: View by bind(R.id.hobbiesFlowLayout)
    private val ivHobbiesEdit: ImageView by bind(R.id.ivHobbiesEdit)
    private val layoutHobbies: View by bind(R.id.layout_hobbies)
    private val tvHobbiesHint: TextView by bind(R.id.tvHobbiesHint)
    private val tvAddMusic: TextView by bind(R.id.tvAddMusic)
    private val ivMusicEdit: ImageView by bind(R.id.ivMusicEdit)
    private val layoutMusic: View by bind(R.id.layout_music)
    private val tvMusicHint: TextView by bind(R.id.tvMusicHint)
    private val musicFlowLayout: View by bind(R.id.musicFlowLayout)
    private val pcMusic:ProfileChooseItemView by bind(R.id.pc_music)
    private val layoutQuestion: View by bind(R.id.layout_question)
    private val ivQuestionEdit: ImageView by bind(R.id.ivFunQuestionAnsweredEdit)
    private val tvAnswer: TextView by bind(R.id.tvAnswer)
    private val tvVerifyTitle: TextView by bind(R.id.tvVerifyTitle)
    private val clVerifyPhoto: View by bind(R.id.layout_verify_photo)
    private val ivVerifyArrow: ImageView by bind(R.id.iv_verify_arrow)
    private val ivVerified: ImageView by bind(R.id.ivVerified)
    private val tvVerifyPending: TextView by bind(R.id.tvVerifyPending)
    private val tvIdeaHint: TextView by bind(R.id.tvIdeaHint)
    private val layoutHeadLine: View by bind(R.id.layout_headline)
    private val layoutAboutMe: View by bind(R.id.layout_about_me)
    private val layoutAboutMyMatch: View by bind(R.id.layout_about_my_match)
    private val layoutFirstIdeas: View by bind(R.id.layout_my_first_date_idea)
    private val rvFirstDatePhotos: RecyclerView by bind(R.id.rv_first_date_photos)
    private var firstDateIdeaPhotos: List<String> = ArrayList()
    private val tvIdeaCategory: TextView by bind(R.id.tvIdeaCategory)
    private val tvIdeaContent: TextView by bind(R.id.tvIdeaContent)
    private val tvIdeaLocation: TextView by bind(R.id.tvIdeaLocation)
    private val tvFunQuestionAnsweredCount: TextView by bind(R.id.tvFunQuestionAnsweredCount)
    private val tvNeedAnswerQuestion: TextView by bind(R.id.tvNeedAnswerQuestion)
    private val tvMyPreference: TextView by bind(R.id.tvMyPreference)
    private val layoutConnectIns: View by bind(R.id.layout_connect_ins)
    private val layoutInsPhotos: View by bind(R.id.layout_ins_photo)
    private val insVp2: View by bind(R.id.vp2_ins_photos)
    /**
     * Created with the fragment instance rather than bound from the layout, so the same adapter is
     * kept if the fragment's view is recreated.
     */
    private val vpAdapter = EditProfileInsPhotosVp2Adapter()
    private val llVp2Indicator: View by bind(R.id.ll_dots)
    private val tvCheckYourSettings: TextView by bind(R.id.tv_check_your_settings)
    private val ivVerifiedPhoto: ImageView by bind(R.id.ivVerifiedPhoto)
    /**
     * Unlike the lists below, this one is a val and is never reassigned.
     */
    private val photoList: List<PhotoEntity> = ArrayList()
    /**
     * These lists start empty rather than null and have a read-only List type, so they are updated
     * by assigning a whole new list, not by adding to the current one.
     */
    private var publicPhotoList: List<PhotoEntity> = ArrayList()
    private var privatePhotoList: List<PhotoEntity> = ArrayList()
    private var luxuryPhotoList: List<PhotoEntity> = ArrayList()
    private var petPhotoList: List<PhotoEntity> = ArrayList()
    private var pictureBeanList: List<PhotoEntity> = ArrayList()
    private val rvVideo: RecyclerView by bind(R.id.rvVideo)
    private val llAddVideo: View by bind(R.id.llAddVideo)
    private val tvAddPhoto: TextView by bind(R.id.tvAddPhoto)
    private val svRoot: View by bind(R.id.sv_root)
    private val careerStoriesView: View by bind(R.id.careerStoriesView)

    /**
     * Starts true and, being private, can only be changed from inside this class, so it tracks the
     * first pass per fragment instance, not per view.
     */
    private var firstIn = true

    private var rateUsIsShow = false

    private var profileViewUpdateHelper: ProfileViewUpdateHelper? = null

    /**
     * Scoped to this fragment alone, unlike userModel, so its state goes away when the fragment is
     * destroyed.
     */
    private val stuffDataViewModel: StuffDataViewModel by viewModels()
    private val tvFlowMore: TextView by bind(R.id.tv_flow_more)
    private val tvFloeMoreMusic: TextView by bind(R.id.tv_flow_more_music)

    private var profileScrollHelper: ProfileScrollHelper? = null

    private var profileScoreScrollHelper: ProfileScoreScrollHelper? = null

    /** Bound to the same view as pcSign. */
    private val layoutZodiacSign: View by bind(R.id.pc_sign)

    private val layoutRelationShipStates: View by bind(R.id.pc_relationship)

    private val badgePrivateAlbum:View by bind(R.id.badge_private_album)

    /**
     * Scoped to the host activity, so this instance is shared with other fragments of the same
     * activity and outlives this fragment's view.
     */
    private val userModel:UserProfileViewModel by activityViewModels()

    companion object {
        // Request codes must stay distinct from each other and from any other code this fragment
        // starts activities with, or returned results cannot be told apart.
        private const val REQUEST_CODE_CHOOSE_VIDEO = 1111
        // Counts for the photo lists they name: six for public photos and one each for private,
        // luxury and pet photos.
        private const val SHOW_PHOTO_COUNT = 6
        private const val REQUEST_CODE_INS = 1211
        private const val CACHE_KEY_INS_PHOTOS = "CACHE_KEY_INS_PHOTOS"
        private const val SHOW_PRIVATE_PHOTO_COUNT = 1
        private const val SHOW_LUXURY_PHOTO_COUNT = 1
        private const val SHOW_PET_PHOTO_COUNT = 1

    }

    /**
     * Starts at zero and is held apart from SHOW_PHOTO_COUNT, so it can change while that constant
     * stays fixed.
     */
    private var showPublicPhotoCount = 0

    /**
     * Kept as a mutable ArrayList, unlike the photo lists above, so it can be changed in place.
     */
    private var insPhotos: ArrayList<PhotoEntity> = ArrayList()

}
