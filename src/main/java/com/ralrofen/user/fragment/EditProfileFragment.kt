/*
 * Drives the screen where the signed-in user edits their own profile. It copies the user from
 * UserManager into userInfo, fills the sections (photo grid, videos, Ins photo pager, text
 * answers, choice rows, hobbies, match preferences, verification) and sends taps to dialogs,
 * routes or editor objects. Edits are written into userInfo and queued through updateProfile,
 * which hands them to UploadUserInfoService; photo order and avatar changes call the API directly.
 * initView must run first, because it builds the helpers, photo adapter and editors before
 * registering with EventBus. Most @Subscribe handlers then reload userInfo from UserManager and
 * redraw only the section they concern.
 */
package com.ralrofen.user.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.ralrofen.common.R as coreRes
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.AlbumEntity
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.InsPhotoInfoEntity
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SetAvatarEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.ChangeAlbumOrderEvent
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.ChangePrivatePhotoToPublicEvent
import com.ralrofen.common.event.ChangePublicPhotoToPrivateEvent
import com.ralrofen.common.event.ChooseHobbiesSuccessEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.NeedNextAnswerQuestionEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.SpotifyMusicChangeEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateExperienceEvent
import com.ralrofen.common.event.UpdateFavoriteThingEvent
import com.ralrofen.common.event.UpdateFirstDateIdeaEvent
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
import com.ralrofen.common.event.UpdateHelpCenterEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.event.UpdateMyPreferenceEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.event.UpdateWishEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.event.VolunteerWorkEvent
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.BadgeView
import com.ralrofen.common.view.MyCareerStoriesCardView
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.int__3
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.SpannedGridLayoutManager
import com.ralrofen.user.R
import com.ralrofen.user.adapter.EditPhotoAdapter
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter
import com.ralrofen.user.adapter.MyProfileVideoAdapter
import com.ralrofen.user.dialog.ChooseTagsDialog
import com.ralrofen.user.dialog.ChooseUploadVideoDialog
import com.ralrofen.user.dialog.GalleryPhotoDialog
import com.ralrofen.user.fragment.editor.BasicInfoEditor
import com.ralrofen.user.fragment.editor.CropStateEditor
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
import com.ralrofen.user.fragment.editor.base.clearAllEditor
import com.ralrofen.user.fragment.editor.base.getEditor
import com.ralrofen.user.fragment.utils.ProfileScoreScrollHelper
import com.ralrofen.user.fragment.utils.ProfileScrollHelper
import com.ralrofen.user.fragment.utils.showProfileScorePopWindow
import com.ralrofen.user.infoStuff.StuffDataViewModel
import com.ralrofen.user.infoStuff.StuffInfoDialog
import com.ralrofen.user.infoStuff.data.TypeDataProduction
import com.ralrofen.user.infoStuff.helper.ProfileViewUpdateHelper
import com.ralrofen.user.infoStuff.helper.StuffDataHelper
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.service.UploadUserInfoService
import com.ralrofen.user.view.UploadingPopup
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Views marked internal or public rather than private can be referenced from outside this class,
 * including by the editor objects that receive this fragment in their constructors. Each bind
 * delegate resolves its view by id from the fragment layout.
 */
class EditProfileFragment : BaseFragment(R.layout.fragment_edit_profile) {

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
    /**
     * Working copy of the current user. initView and onResume set it from UserManager, and most
     * event handlers replace it the same way. Edits such as headline, match age and hobbies change
     * fields on this object before they are queued for upload.
     */
    internal lateinit var userInfo: UserEntity
    /**
     * Created in initPhotoList over photoList. The photo event handlers call notifyDataSetChanged
     * on it, so they depend on initPhotoList having run first.
     */
    private lateinit var mPhotoAdapter: EditPhotoAdapter
    /**
     * Kept so that a later rebuild of the grid can detach this helper before a new one is
     * attached.
     */
    private var photoItemTouchHelper: ItemTouchHelper? = null
    private val rvEditProfilePhoto: RecyclerView by bind(R.id.rvEditProfilePhoto)
    private val tvCommentsOnMyProfile: TextView by bind(R.id.tvCommentsOnMyProfile)
    private val tvHeadlineContent: ExpandableTextView by bind(R.id.tvHeadlineContent)
    private val tvAboutMeContent: ExpandableTextView by bind(R.id.tvAboutMeContent)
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
    internal val pcSchool: ProfileChooseItemView by bind(R.id.pc_school)
    internal val pcOccupation: ProfileChooseItemView by bind(R.id.pc_occupation)
    internal val pcLanguages: ProfileChooseItemView by bind(R.id.pc_languages)
    internal val pcPoliticalBeliefs: ProfileChooseItemView by bind(R.id.pc_political_beliefs)
    internal val pcReligion: ProfileChooseItemView by bind(R.id.pc_religion)
    internal val pcSmoking: ProfileChooseItemView by bind(R.id.pc_smoking)
    internal val pcDrinking: ProfileChooseItemView by bind(R.id.pc_drinking)
    internal val pcHaveChildren: ProfileChooseItemView by bind(R.id.pc_have_children)
    internal val pcWantChildren: ProfileChooseItemView by bind(R.id.pc_want_children)
    internal val pcHavePets: ProfileChooseItemView by bind(R.id.pc_have_pets)
    private val layoutBusiness: View by bind(R.id.layout_business_story)
    private val layoutBodyShape: View by bind(R.id.layout_body_shape_story)
    private val layoutQuote: View by bind(R.id.layout_quote_story)
    private val layoutExperience: View by bind(R.id.layout_experience)
    private val groupVerified: Group by bind(R.id.group_verified)
    private val tvAboutMyMatchContent: ExpandableTextView by bind(R.id.tvAboutMyMatchContent)
    private val tvAboutMyGoalContent: ExpandableTextView by bind(R.id.tvAboutMyGoalContent)
    private val tvAddHobbies: TextView by bind(R.id.tvAddHobbies)
    private val flowlayoutHobbies: FlowLayout by bind(R.id.hobbiesFlowLayout)
    private val ivHobbiesEdit: ImageView by bind(R.id.ivHobbiesEdit)
    internal val layoutHobbies: View by bind(R.id.layout_hobbies)
    private val tvHobbiesHint: TextView by bind(R.id.tvHobbiesHint)
    private val tvAddMusic: TextView by bind(R.id.tvAddMusic)
    private val ivMusicEdit: ImageView by bind(R.id.ivMusicEdit)
    private val layoutMusic: View by bind(R.id.layout_music)
    private val tvMusicHint: TextView by bind(R.id.tvMusicHint)
    private val musicFlowLayout: FlowLayout by bind(R.id.musicFlowLayout)
    private val pcMusic:ProfileChooseItemView by bind(R.id.pc_music)
    private val layoutQuestion: View by bind(R.id.layout_question)
    private val ivQuestionEdit: ImageView by bind(R.id.ivFunQuestionAnsweredEdit)
    private val tvAnswer: TextView by bind(R.id.tvAnswer)
    private val tvVerifyTitle: TextView by bind(R.id.tvVerifyTitle)
    private val clVerifyPhoto: ConstraintLayout by bind(R.id.layout_verify_photo)
    private val ivVerifyArrow: ImageView by bind(R.id.iv_verify_arrow)
    private val ivVerified: ImageView by bind(R.id.ivVerified)
    private val tvVerifyPending: TextView by bind(R.id.tvVerifyPending)
    private val tvIdeaHint: TextView by bind(R.id.tvIdeaHint)
    internal val layoutHeadLine: ConstraintLayout by bind(R.id.layout_headline)
    internal val layoutAboutMe: ConstraintLayout by bind(R.id.layout_about_me)
    internal val layoutAboutMyMatch: ConstraintLayout by bind(R.id.layout_about_my_match)
    private val layoutFirstIdeas: ConstraintLayout by bind(R.id.layout_my_first_date_idea)
    private val rvFirstDatePhotos: RecyclerView by bind(R.id.rv_first_date_photos)
    /**
     * URL list for the first-date idea gallery. Each initFirstDateIdea pass clears it and fills it
     * again.
     */
    private val firstDateIdeaPhotos: MutableList<String> = ArrayList()
    private val tvIdeaCategory: TextView by bind(R.id.tvIdeaCategory)
    private val tvIdeaContent: ExpandableTextView by bind(R.id.tvIdeaContent)
    private val tvIdeaLocation: TextView by bind(R.id.tvIdeaLocation)
    private val tvFunQuestionAnsweredCount: TextView by bind(R.id.tvFunQuestionAnsweredCount)
    private val tvNeedAnswerQuestion: TextView by bind(R.id.tvNeedAnswerQuestion)
    private val tvMyPreference: TextView by bind(R.id.tvMyPreference)
    internal val layoutConnectIns: ViewGroup by bind(R.id.layout_connect_ins)
    internal val layoutInsPhotos: ViewGroup by bind(R.id.layout_ins_photo)
    private val insVp2: ViewPager2 by bind(R.id.vp2_ins_photos)
    /**
     * Each item is one pager page holding up to six Ins photos, as built by setInsPhotos.
     */
    private val vpAdapter = EditProfileInsPhotosVp2Adapter()
    private val llVp2Indicator: LinearLayout by bind(R.id.ll_dots)
    private val tvCheckYourSettings: TextView by bind(R.id.tv_check_your_settings)
    private val ivVerifiedPhoto: ImageView by bind(R.id.ivVerifiedPhoto)
    /**
     * Tiles of the photo grid in display order: the first showPublicPhotoCount public photos, then
     * at most one private, one luxury and one pet photo. initPhotoData clears and refills this
     * same list instance, which is the one handed to EditPhotoAdapter.
     */
    private val photoList: MutableList<PhotoEntity> = mutableListOf()
    /**
     * Public album taken from userInfo.photos, with type 1001 set on each photo. Drag-and-drop
     * reordering acts on this list.
     */
    private var publicPhotoList: MutableList<PhotoEntity> = mutableListOf()
    /**
     * Private album, with type 1002 set on each photo. Only its first photo reaches the grid.
     */
    private var privatePhotoList: List<PhotoEntity> = ArrayList()
    /**
     * Luxury album, with type 1003. It is read from userInfo only when is_show_luxury_photo is on;
     * otherwise it stays empty.
     */
    private var luxuryPhotoList: MutableList<PhotoEntity> = mutableListOf()
    /**
     * Pet album, with type 1007. It is read from userInfo only when is_show_pet_photo is on.
     */
    private var petPhotoList: MutableList<PhotoEntity> = mutableListOf()
    /**
     * Public photos that fit in the grid: a prefix of publicPhotoList capped at
     * showPublicPhotoCount.
     */
    private var pictureBeanList: List<PhotoEntity> = ArrayList()
    private val rvVideo: RecyclerView by bind(R.id.rvVideo)
    private val llAddVideo: LinearLayout by bind(R.id.llAddVideo)
    private val tvAddPhoto: TextView by bind(R.id.tvAddPhoto)
    private val svRoot: ScrollView by bind(R.id.sv_root)
    private val careerStoriesView: MyCareerStoriesCardView by bind(R.id.careerStoriesView)

    /**
     * True until the first initPhotoData pass. That pass runs appendUrlSuffix over the URLs and
     * clears need_refresh_profile_photo; later passes skip both steps.
     */
    private var firstIn = true

    /**
     * Lets updateProfile try the rate dialog once per fragment instance.
     */
    private var rateUsIsShow = false

    /**
     * Holds the choice rows registered in initStuffUiHelper. Its tag callback writes music and
     * hobby choices back into userInfo. It is disposed in onDestroyView.
     */
    private var profileViewUpdateHelper: ProfileViewUpdateHelper? = null

    /**
     * Fragment-scoped view model. Its uiHelperLiveData receives profileViewUpdateHelper.
     */
    private val stuffDataViewModel: StuffDataViewModel by viewModels()
    private val tvFlowMore: TextView by bind(R.id.tv_flow_more)
    private val tvFloeMoreMusic: TextView by bind(R.id.tv_flow_more_music)

    /**
     * Built in initScrollHelper from the activity intent and the root ScrollView, started in
     * onViewCreated and disposed in onDestroyView.
     */
    internal var profileScrollHelper: ProfileScrollHelper? = null

    /**
     * Built by initProfileScoreScrollHelper from the argument flags; started and disposed
     * alongside profileScrollHelper.
     */
    private var profileScoreScrollHelper: ProfileScoreScrollHelper? = null

    /** Bound to the same view as pcSign. */
    internal val layoutZodiacSign: View by bind(R.id.pc_sign)

    /**
     * Relationship row. It is greyed out and used as a score-prompt target when marital is 0.
     */
    internal val layoutRelationShipStates: View by bind(R.id.pc_relationship)

    /**
     * Shows the sum of new requests for photos and for the private album; see initBadge.
     */
    private val badgePrivateAlbum: BadgeView by bind(R.id.badge_private_album)

    /**
     * Activity-scoped, so other fragments in the same activity see the customized hobby list
     * written here.
     */
    private val userModel:UserProfileViewModel by activityViewModels()

    companion object {
        // Request code sent with both video routes, the editing route and the recording route.
        private const val REQUEST_CODE_CHOOSE_VIDEO = 1111
        // Grid tile budget. Each non-empty private, luxury or pet album takes one tile away from
        // the public photos.
        private const val SHOW_PHOTO_COUNT = 6
        // Request code for the Ins OAuth screen, matched in onActivityResult.
        private const val REQUEST_CODE_INS = 1211
        // Its value is the same string used literally as the Ins photo cache key in initIns and
        // onActivityResult.
        private const val CACHE_KEY_INS_PHOTOS = "CACHE_KEY_INS_PHOTOS"
        // These three limits allow at most one photo each from the private, luxury and pet albums
        // in the grid.
        private const val SHOW_PRIVATE_PHOTO_COUNT = 1
        private const val SHOW_LUXURY_PHOTO_COUNT = 1
        private const val SHOW_PET_PHOTO_COUNT = 1

    }

    /**
     * Number of public photos shown, between 3 and 6. It also decides which public tiles open the
     * gallery dialog.
     */
    private var showPublicPhotoCount = 0

    /**
     * All Ins photos currently shown. The pager's click handler uses it to open the browser at the
     * right index.
     */
    private var insPhotos: ArrayList<PhotoEntity> = ArrayList()


































    /**
     * The same layout as the one passed to the BaseFragment constructor.
     */
    override fun getLayoutResId(): Int {
        return R.layout.fragment_edit_profile
    }


    /**
     * Builds the whole screen. It returns early when UserManager has no user, which leaves
     * userInfo unset. The order matters: profileScrollHelper must exist before initUserInfo
     * registers the help-center view with it. EventBus registration comes after the adapter and
     * editors exist, so no handler touches them while they are uninitialised.
     */
    override fun initView(root: View) {
        UserManager.getInstance().user
            ?: return
        // The user is known to be non-null here because of the check just above.
        userInfo = UserManager.getInstance().user!!
        initStuffUiHelper()
        initScrollHelper()
        initProfileScoreScrollHelper()
        initPhotoList()
        initVideoList()
        initUserInfo()
        initBadge()
        initListener()
        initIns()
        CropStateEditor(this).attach()
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("Edit_Profile_Page_View")
        // Uses the same argument flags as initProfileScoreScrollHelper, so the rows it greys out
        // are the ones the score prompts can point at.
        initProfileScrollBackground()
    }

    /**
     * Picks up a user object that was replaced in UserManager while the screen was paused. Only
     * the reference changes; no section is redrawn here.
     */
    override fun onResume() {
        super.onResume()
        UserManager.getInstance().user?.let {
            userInfo = it
        }
    }

    /**
     * The activity extra choose_condition opens the learned-experience editor directly. The safe
     * call does nothing if experienceEditor was not created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (requireActivity().intent.getBooleanExtra("choose_condition", false)) {
            experienceEditor?.jumpEditLearnedExperience()
        }

        // Both helpers start only once the view exists. The safe calls skip any helper that was
        // never built.
        profileScrollHelper?.start()
        profileScoreScrollHelper?.start()
    }


    // Greys out the empty fields of the profile sections flagged in the arguments.
    private fun initProfileScrollBackground() {

        // A missing argument bundle or key yields null or false. Every check below compares with
        // == true, so no row is greyed out unless its flag is explicitly set.
        val myBasics = arguments?.getBoolean("my_basics", false)
        val myInfo = arguments?.getBoolean("my_info", false)
        val myPersonality = arguments?.getBoolean("my_personality", false)
        val customizedTag = arguments?.getBoolean("customized_tags", false)

        // A row gets background_gray5 only when its value is at the empty marker this method
        // checks and its section flag is on. Otherwise the row is reset to white, so calling this
        // method again clears earlier highlights.
        layoutRelationShipStates.setBackgroundColor(
            if (userInfo.marital == 0L && myBasics == true)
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

        // Occupation counts as empty only when detailOccupation is null or empty and occupation is
        // 0 at the same time.
        pcOccupation.setBackgroundColor(
            if (userInfo.detailOccupation.isNullOrEmpty() && userInfo.occupation == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcAnnualIncome.setBackgroundColor(
            if (userInfo.income == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcNetWorth.setBackgroundColor(
            if (userInfo.netWorth == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcLanguages.setBackgroundColor(
            if (userInfo.language == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcBodyType.setBackgroundColor(
            if (userInfo.body == 0 && myInfo == true)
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
            if (userInfo.education == 0 && myInfo == true)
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
            if (userInfo.ethnicity == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcPositiveSince.setBackgroundColor(
            if (userInfo.positiveSince == 0L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        // The vaccine row is highlighted when the field equals -2, whereas the other numeric rows
        // are highlighted at 0.
        pcReceivedHpvVaccine.setBackgroundColor(
            if (userInfo.receivedGardasilVaccine == -2L && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcSmoking.setBackgroundColor(
            if (userInfo.smoke == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcDrinking.setBackgroundColor(
            if (userInfo.drink == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcHavePets.setBackgroundColor(
            if (userInfo.pet == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcPoliticalBeliefs.setBackgroundColor(
            if (userInfo.politicalBelief == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        pcReligion.setBackgroundColor(
            if (userInfo.religion == 0 && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))

        // Hobbies also need customized_tags to be explicitly false. A missing argument gives null,
        // which is not equal to false, so in that case the row stays white.
        layoutHobbies.setBackgroundColor(
            if (userInfo.hobby == 0 && customizedTag == false && myInfo == true)
                color(R.color.background_gray5)
            else
                color(R.color.white))
    }



    /**
     * When need_ins_photo is off, the connect row and the pager are both hidden and nothing else
     * here runs.
     */
    private fun initIns() {

        if (boolean(com.ralrofen.common.R.bool.need_ins_photo)) {
            layoutConnectIns.click {
                // Opened with REQUEST_CODE_INS, the code that onActivityResult checks.
                go("/user/instagramWebOauth", requireActivity(), REQUEST_CODE_INS) { }
            }
            //ins相关
            insVp2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Keeps the dot indicator in step with the visible page.
                    selectCircle(position, llVp2Indicator)
                }
            })
            insVp2.adapter = vpAdapter

            // The cache takes precedence. Only when it has no entry are the user's insPhotos
            // copied into a new list, cached under the same key and expiry value that
            // onActivityResult uses, and shown.
            val tempInsPhotos = CacheManager.getInstance().get("CACHE_KEY_INS_PHOTOS") as ArrayList<PhotoEntity>?
            if (tempInsPhotos == null) {
                if (userInfo.insPhotos.isNotEmpty()) {
                    val cachedInsPhotos = ArrayList<PhotoEntity>()
                    cachedInsPhotos.addAll(userInfo.insPhotos)
                    CacheManager.getInstance().put("CACHE_KEY_INS_PHOTOS", cachedInsPhotos, 432000)
                    setInsPhotos(cachedInsPhotos)
                }
            } else {
                setInsPhotos(tempInsPhotos)
            }

            // The two rows are complementary. The connect row shows only when both the cache and
            // userInfo.insPhotos are empty; the pager shows in every other case.
            layoutConnectIns.visible(tempInsPhotos.isNullOrEmpty() && userInfo.insPhotos.isEmpty())
            layoutInsPhotos.visible(tempInsPhotos.isNullOrEmpty().not() || userInfo.insPhotos.isNotEmpty())

            //断开ins
            tvCheckYourSettings.click {
                // Confirming runs the lambda returned by disconnectInsAction(this); cancelling
                // does nothing.
                val customAlertDialog = CustomAlertDialog(requireContext(),
                        "Disconnect Instagram?", "We'll remove all your Instagram photos from your profile for you",
                        "DISCONNECT", "CANCEL", rightAction = { disconnectInsAction(this)() }, cancelCallback = { })
                customAlertDialog.show()
            }
        } else {
            layoutInsPhotos.gone()
            layoutConnectIns.gone()
        }
    }

    /**
     * Replaces insPhotos and splits the list into pages of up to six, keeping only the first 24
     * photos. With 30 photos the outer loop visits 0, 6, 12, 18 and 24; 24 fails the cap, which
     * gives four full pages and drops photos 24 to 29. With 8 photos the pages hold 6 and 2.
     */
    private fun setInsPhotos(tempInsPhotos: ArrayList<PhotoEntity>) {
        insPhotos = tempInsPhotos

        //分页 ins
        val vp2s = ArrayList<List<PhotoEntity>>()
        val maxCountPerPage = 6 //每页最多显示的图片数量
        val maxPhotoNum = 24 //最多显示的图片数量

        tempInsPhotos.let { insPhotos ->
            for (i in 0 until insPhotos.size step maxCountPerPage) {
                if (i < maxPhotoNum) {
                    val allInsPhotoUrlsTemp = ArrayList<PhotoEntity>()
                    var subIndex = 0
                    // The inner loop runs to the end of the list but adds a photo only while the
                    // page has room and j is still under the cap.
                    for (j in i until insPhotos.size) {
                        if (subIndex < maxCountPerPage && j < insPhotos.size && j < maxPhotoNum) {
                            allInsPhotoUrlsTemp.add(insPhotos[j])
                            subIndex++
                        }
                    }
                    vp2s.add(allInsPhotoUrlsTemp)
                }
            }
        }

        // There is one indicator dot per page, so the dots are rebuilt whenever the pages change.
        vpAdapter.setList(vp2s)
        setCircleTab(requireContext(), vp2s.size, llVp2Indicator)
    }

    /**
     * Rebuilds the indicator from scratch: one 4dp dot per page, each with a 5dp left margin. The
     * first dot starts black to match page 0. With zero pages the container is left empty.
     */
    private fun setCircleTab(context: Context, num: Int, ll: LinearLayout) {
        val margin = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        margin.setMargins(5.dp2Px(), 0, 0, 0)
        ll.removeAllViews()
        for (i in 0 until num) {
            val imageView = ImageView(context)
            imageView.layoutParams = LinearLayout.LayoutParams(4.dp2Px(), 4.dp2Px())
            if (i == 0) {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_black_circle)
            } else {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_grey_circle)
            }
            ll.addView(imageView, margin)
        }
    }

    /**
     * Paints the selected page's dot black and the rest grey. It casts every child to ImageView,
     * which matches what setCircleTab adds.
     */
    private fun selectCircle(postion: Int, ll: LinearLayout) {
        var imageView: ImageView

        for (i in 0 until ll.childCount) {
            imageView = ll.getChildAt(i) as ImageView
            if (postion == i) {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_black_circle)
            } else {
                imageView.setImageResource(com.ralrofen.common.R.drawable.bg_grey_circle)
            }
        }
    }

    /**
     * Chooses the add-photo link text by feature flags: custom album first, then luxury, then the
     * default wording. It also binds the private-album badge.
     */
    private fun initBadge() {
        tvAddPhoto.keepOriginTextSize(14f)

        val addPhotoText = if (boolean(com.ralrofen.common.R.bool.has_custom_album)) {
            string(R.string.add_album_photos)
        } else if (boolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
            string(R.string.add_public_or_private_or_luxury_photos)
        } else {
            string(R.string.add_public_or_private_photos)
        }

        val builder = SpannableStringBuilder()
        val underlineSpan = UnderlineSpan()
        val start: Int = builder.length
        builder.append(addPhotoText)
        // The underline spans the whole text, from index 0 to its length.
        builder.setSpan(underlineSpan, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tvAddPhoto.text = SpannedString(builder)

        // Observed with viewLifecycleOwner, so the observer ends with the view. For example, 2 new
        // photo requests plus 1 private-album request shows 3, and a sum of 0 hides the badge.
        BadgeManager.getInstance().badgeLiveData.observe(viewLifecycleOwner) {
            val count = it.newRequestedPhoto + it.newRequestedPriAlbum
            badgePrivateAlbum.visible(count > 0)
            badgePrivateAlbum.badgeNum = count
        }
    }

    private fun initListener() {
        with(layoutQuestion) {
            click {
                go("/user/funQuestion") { }
                AnalysisHelper.logEvent("Edit_Profile_Question_Answered")
            }
        }

        tvAddPhoto.click(editPublicPrivateTouchAction)

        //按键监听
        layoutHobbies.click(editHobbiesTouchAction)

        // Opens the tag dialog with no done button and an empty listener. If the music type is not
        // filled out yet, showChooseTagDialog falls back to the stuff dialog instead.
        layoutMusic.click {
            showChooseTagDialog(type = "user[favoriteMusic]", title = getString(R.string.my_favorite_music),
                    typeEntityList = TypeConfig.getInstance().typeMusic,
                    selectKey = userInfo.favoriteMusic.toLong(), useSubTitle = false,
                    onBtnClickListener = object : ChooseTagsDialog.OnBtnClickListener {},
                    showDoneBtn = false)
        }

        findViewById<View>(R.id.layout_comments).click { go("/user/profileComment") }

        findViewById<View>(R.id.layout_my_preference).click { go("/user/myPreference") }

        layoutFirstIdeas.click { go("/user/editMyFirstDateIdea") }
    }

    /**
     * Shows StuffInfoDialog for the same type key when StuffDataHelper reports the type as not
     * filled out. Otherwise it shows the tag dialog and then applies the title (as a subtitle when
     * useSubTitle is set) and the currently selected key.
     */
    private fun showChooseTagDialog(type: String, title: String, typeEntityList: TypeEntityList, selectKey: Long, useSubTitle: Boolean = false, onBtnClickListener: ChooseTagsDialog.OnBtnClickListener, showDoneBtn: Boolean = true) {
        if (StuffDataHelper.isFilledOutType(type)) {
            ChooseTagsDialog(requireContext(), typeEntityList = typeEntityList, onBtnClickListener = onBtnClickListener, showDoneBtn = showDoneBtn).run {
                show()
                if (useSubTitle) {
                    setSubTitle(title)
                } else {
                    setTitle(title)
                }
                setSelectedKey(selectKey)
            }
        } else {
            showStuffDialog(type)
        }
    }

    /**
     * The type is the form field name, for example "user[height]". The dialog is shown on
     * childFragmentManager, so it belongs to this fragment.
     */
    private fun showStuffDialog(type: String) {
        StuffInfoDialog.newInstance(type).show(childFragmentManager)
    }



    /**
     * Attaches the editors, then fills the remaining sections from userInfo. The birthday listener
     * reaches positiveSinceEditor only through a safe call, because that editor is created later
     * by initLiveWith. A birthday change reported before then is not forwarded.
     */
    private fun initUserInfo() {
        mainInfoEditor = MainInfoEditor(this).apply {
            attach()
        }.also {
            // Birthday changes adjust the "positive since" range
            it.setOnBirthdayChangeListener { birthday, gender ->
                positiveSinceEditor?.autoChangePositiveSince(gender.toLong(), birthday)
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
        // The help-center editor exists only behind has_help_center. Its root view is registered
        // with profileScrollHelper, which initView builds before calling this method.
        if (boolean__2(com.ralrofen.common.R.bool.has_help_center)) {
            helpCenterEditor = HelpCenterEditor(this).apply {
                attach()
            }.also { editor ->
                profileScrollHelper?.let {
                    it.addView("chosse_help_center" to editor.rootView)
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
        // These editors are held by attachEditor and retrieved later with getEditor, not kept in
        // fields. clearAllEditor in onDestroy releases them.
        attachEditor(MyFavoriteEditor::class.java)
        attachEditor(PersonalityEditor::class.java)
        attachEditor(RecommendCommunityEditor::class.java)
        attachEditor(SpotifyMusicEditor::class.java)
        attachEditor(FavoriteThingEditor::class.java)
        // Most of the calls below only read userInfo and bind views. requestCustomizedTags, and
        // initMyLifeGoal when its flag is on, also start requests that redraw their section on
        // success.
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

    /**
     * Maps intent keys to the views they refer to. The helper reads the activity intent and is
     * started in onViewCreated.
     */
    private fun initScrollHelper() {
        profileScrollHelper = ProfileScrollHelper(requireActivity().intent, svRoot).apply {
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


    //Profile Score

    // Works out which profile items the user has not filled in yet, adds one item per group to the
    // profile score scroll helper, and for most missing items schedules a prompt pointing at it.
    private fun initProfileScoreScrollHelper() {
        // The flags come from the fragment arguments. A missing flag is null and fails every ==
        // true check below.
        val mMyBasics = arguments?.getBoolean("my_basics", false)
        val mMyInfo = arguments?.getBoolean("my_info", false)
        val mMyPersonality = arguments?.getBoolean("my_personality", false)
        val mCustomizedTags = arguments?.getBoolean("customized_tags", false)
        // This local helper shadows the field and is stored into it at the end of the method.
        var profileScoreScrollHelper = ProfileScoreScrollHelper(
            requireActivity().intent,
            svRoot
        )
        // Each prompt is posted after this delay on a LifecycleHandler bound to this fragment.
        // Each of the three when blocks posts at most one prompt, so up to three can be due at the
        // same moment.
        val myInfoUpdateIntervalTime = 800L
        // Basics group: the first empty field among marital status and zodiac sign is used. When
        // neither is empty, the occupation row is registered with no prompt.
        when {
            userInfo.marital == 0L && mMyBasics == true -> {
                //Marital status
                profileScoreScrollHelper.addView("my_basics" to layoutRelationShipStates)
                LifecycleHandler(this).postDelayed({
                    showProfileScorePopWindow(
                        requireActivity(),
                        layoutRelationShipStates,
                        { layoutRelationShipStates.performClick() },
                        string(com.ralrofen.common.R.string.add_your_basic_here)
                    )
                }, myInfoUpdateIntervalTime)
            }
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
            // Personality group: headline, then about me, then about my match, in that order. When
            // none of them is empty, first-date ideas is registered with no prompt, whatever the
            // personality value is.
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
            userInfo.personality == 0 && mMyPersonality == true -> {
                profileScoreScrollHelper.addView("choose_first_date_ideas" to layoutFirstIdeas)
            }
            else -> {
                profileScoreScrollHelper.addView("choose_first_date_ideas" to layoutFirstIdeas)
            }
        }
        when {
            // Info group: the conditions are tested top to bottom and only the first missing field
            // is used. For example, with height and language both 0 and my_info set, pcHeight is
            // registered and prompted. Positive-since, vaccine and net worth also require their
            // feature flags.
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
            userInfo.language == 0 && mMyInfo == true -> {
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
            userInfo.body == 0 && mMyInfo == true -> {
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
            userInfo.education == 0 && mMyInfo == true -> {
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
            userInfo.ethnicity == 0 && mMyInfo == true -> {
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
            userInfo.smoke == 0 && mMyInfo == true -> {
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
            userInfo.drink == 0 && mMyInfo == true -> {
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
            userInfo.pet == 0 && mMyInfo == true -> {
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
            userInfo.politicalBelief == 0 && mMyInfo == true -> {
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
            userInfo.religion == 0 && mMyInfo == true -> {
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
            // As in initProfileScrollBackground, customized_tags must be explicitly false for
            // hobbies to count as missing.
            userInfo.hobby == 0 && mCustomizedTags == false && mMyInfo == true -> {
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
            userInfo.detailOccupation.isNullOrEmpty() && userInfo.occupation == 0 && mMyInfo == true -> {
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
            userInfo.income == 0 && mMyInfo == true -> {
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
                // When no info field is missing, the hair color row is registered with no prompt.
                profileScoreScrollHelper.addView("my_info" to pcHairColor)
            }
        }
        // The helper is published to the field only after all three groups are registered, and
        // onViewCreated starts it from there.
        this.profileScoreScrollHelper = profileScoreScrollHelper
    }







    /**
     * Registers the choice rows with ProfileViewUpdateHelper and publishes the helper through
     * stuffDataViewModel, so code using that view model can reach it.
     */
    private fun initStuffUiHelper() {
        profileViewUpdateHelper = ProfileViewUpdateHelper().apply {
            addView(pcHeight)
            addView(pcBodyType)
            addView(pcEyeColor)
            addView(pcHairColor)
            addView(pcSign)
            addView(pcEducation)
            addView(pcEthnicity)
            addView(pcLanguages)
            addView(pcPoliticalBeliefs)
            addView(pcReligion)
            addView(pcSmoking)
            addView(pcDrinking)
            addView(pcHaveChildren)
            addView(pcWantChildren)
            addView(pcHavePets)
            addView(pcReceivedHpvVaccine)
            addView(pcAnnualIncome)
            addView(pcNetWorth)
            // The tag callback stores the new key in favoriteMusic for tag tvMusicHint, or in
            // hobby for tag tvHobbiesHint, and redraws that section. Other tags are ignored, and
            // the row callback does nothing.
            setTagViewCallback { tag, viewType ->
                if (tag == R.id.tvMusicHint) {
                    userInfo.favoriteMusic = viewType
                    initMusic()
                }
                if (tag == R.id.tvHobbiesHint) {
                    userInfo.hobby = viewType
                    initHobbies()
                }
            }
            setViewCallback { _, _, _ -> }
        }
        stuffDataViewModel.uiHelperLiveData.value = profileViewUpdateHelper
    }

    /**
     * Null until initStuffUiHelper has run.
     */
    internal val stuffUiHelper get() = profileViewUpdateHelper

    /**
     * Uses the same route as the question row, but also passes the current answered count as an
     * extra.
     */
    private fun initFunQuestion() {
        tvFunQuestionAnsweredCount.run {
            text = com.ralrofen.common.R.string._answered_new.string(userInfo.question.answeredCount)
            setOnClickListener {
                go(
                    "/user/funQuestion",
                    consumer = { postcard ->
                        postcard.withInt("answeredCount", userInfo.question.answeredCount)
                    }
                )
                AnalysisHelper.logEvent("Edit_Profile_Question_Answered")
            }
        }
    }

    /**
     * Only the first entry of perfectDate is shown. With no entry, the three detail views are
     * hidden and the hint is left as it is; otherwise the hint is hidden. Refresh calls pass
     * needAddItemDecoration as false, so addLinearItemDecoration runs only on the first build of
     * the list.
     */
    private fun initFirstDateIdea(needAddItemDecoration: Boolean = true) {
        if (userInfo.perfectDate.isEmpty()) {
            tvIdeaCategory.gone()
            tvIdeaLocation.gone()
            tvIdeaContent.gone()
            return
        }
        tvIdeaHint.gone()
        userInfo.perfectDate[0].run {
            if (category.isNotEmpty()) {
                tvIdeaCategory.visible()
                tvIdeaCategory.text = "Category: $category"
            } else {
                tvIdeaCategory.gone()
            }
            // Pending content is preferred over approved content, and place likewise prefers
            // placePending.
            if (contentPending.isNotEmpty()) {
                tvIdeaContent.visible()
                tvIdeaContent.originalText = contentPending.replaceBlankLeaveOne("\n")
            } else if (content.isNotEmpty()) {
                tvIdeaContent.visible()
                tvIdeaContent.originalText = content.replaceBlankLeaveOne("\n")
            } else {
                tvIdeaContent.gone()
            }
            // Abbreviations take precedence over full names when they are present.
            val cityName = cityName
            val stateName = stateAbbr.ifBlank { stateName }
            val countryName = countryAbbr.ifBlank { countryName }
            val location = getLocationStr(cityName, stateName, countryName)
            val place = placePending.ifBlank { place }.replaceBlankLeaveOne("\n")
            if (location.isEmpty() && place.isEmpty()) {
                tvIdeaLocation.gone()
            } else {
                tvIdeaLocation.visible()
                // Example: place "Park", city "Springfield", state abbreviation "IL" and a blank
                // country give the location prefix followed by "Park, Springfield, IL". When a
                // place is set but the location is empty, the text ends in ", " and
                // removeLastComma strips it.
                val locationStr = buildString {
                    append(com.ralrofen.common.R.string.location_start.string()).append(" ")
                    if (place.isNotEmpty()) append(place).append(", ")
                    append(location)
                }
                tvIdeaLocation.text = removeLastComma(locationStr)
            }
            // The gallery is shown only when there are attachments of either kind and
            // first_dating_idea_can_upload_file is on.
            rvFirstDatePhotos.visible(
                (attachments.isNotEmpty() || videoAttachments.isNotEmpty())
                        && this@EditProfileFragment.boolean(com.ralrofen.common.R.bool.first_dating_idea_can_upload_file)
            )
            firstDateIdeaPhotos.clear()
            // Image attachments take priority, and video URLs are used only when there are no
            // images. The adapter's isVideo flag follows whether any video attachment exists.
            if (attachments.isNotEmpty()) {
                firstDateIdeaPhotos.addAll(attachments.map {
                    it.url
                })
            } else {
                firstDateIdeaPhotos.addAll(videoAttachments.map {
                    it.url
                })
            }
            // A new adapter is built on every pass, in NOT_ACTION mode. Taps go to
            // firstDateIdeaPreviewAction for this idea.
            firstDateIdeaPhotoAdapter = MoreInfoGalleryAdapter(
                MoreInfoGalleryAdapter.NOT_ACTION,
                isVideo = videoAttachments.isNotEmpty()
            ).apply {
                setList(firstDateIdeaPhotos)
                setItemClick(firstDateIdeaPreviewAction(this@run, this@EditProfileFragment))
            }
            rvFirstDatePhotos.run {
                layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                adapter = firstDateIdeaPhotoAdapter
                if (needAddItemDecoration) {
                    addLinearItemDecoration(true, 16.dp2Px(), false, false)
                }
            }
        }
    }

    /**
     * Wraps each attachment URL in a bare PhotoEntity and opens the photo browser at index, with
     * the current user sent as JSON.
     */
    fun previewPhoto(index: Int, attachments: List<AttachmentEntity>) {
        val photoList = ArrayList<PhotoEntity>()
        for (attachment in attachments) {
            photoList.add(PhotoEntity(url = attachment.url))
        }
        go("/common/photoBrowser", consumer = { postcard ->
            postcard.withString("photos", JsonUtil.toJson(photoList))
            postcard.withInt("index", index)
            postcard.withString("user_entity", JsonUtil.toJson(UserManager.getInstance().getUser()))
        })
    }

    /**
     * Three states, decided by verified and canSendVerifyPhoto: verified is 1; pending is verified
     * 2 together with canSendVerifyPhoto 0; any other combination is unverified. The container is
     * visible in all three. Only the unverified state shows the arrow and dims ivVerified to 30%.
     */
    private fun initVerifyPhoto() {
        if (userInfo.verified == 1) {
            // 已验证，任何情况都显示 “照片已认证”
            tvVerifyTitle.text = com.ralrofen.common.R.string.verified_photo.string()
            // 显示认证的小图标
            groupVerified.visible()
            ivVerifiedPhoto.gone()
            // 不显示箭头
            tvVerifyPending.gone()
            ivVerifyArrow.gone()
            clVerifyPhoto.visible()
        } else {
            if (userInfo.verified == 2 && userInfo.canSendVerifyPhoto == 0) {
                // 未认证，已提交认证信息
                tvVerifyTitle.text = R.string.label_photo_verified.string()
                // 不显示认证的小图标
                groupVerified.gone()
                ivVerifiedPhoto.gone()
                // 显示正在审核文字
                tvVerifyPending.visible()
                ivVerifyArrow.gone()
                clVerifyPhoto.visible()
            } else {
                // 未认证，未提交认证信息
                tvVerifyTitle.text = R.string.label_verify_my_photo.string()
                // 不显示认证的小图标
                groupVerified.gone()
                ivVerified.alpha = 0.3f
                // 不显示正在审核文字
                tvVerifyPending.gone()
                ivVerifyArrow.visible()
                ivVerifiedPhoto.gone()
                clVerifyPhoto.visible()
            }
        }
        // Taps do nothing when the user is verified or pending. The state is read from userInfo at
        // the moment of the tap, not when the listener was set.
        clVerifyPhoto.click {
            val verifying = (userInfo.verified == 2 && userInfo.canSendVerifyPhoto == 0)
            if (userInfo.verified == 1 || verifying) {
                return@click
            }
            // With no photos on UserManager's user, a dialog asks the user to upload one before
            // verifying. A null user or a null photo list skips this check.
            if (UserManager.instance.user?.photos?.isEmpty() == true) {
                // 没有照片则展示创建认证需要头像的弹框
                CustomAlertDialog(
                    requireContext(),
                    content = com.ralrofen.common.R.string.verify_profile_need_photo_tips.string(),
                    rightText = R.string.label_UPLOAD.string(),
                    leftText = com.ralrofen.libs.R.string.label_CANCEL.string(),
                    canceledOutSide = true,
                    cancelColor = com.ralrofen.common.R.color.color_666666,
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = {
                        go("/user/uploadPhoto")
                    }
                ).show()
                return@click
            }
            val map: MutableMap<String, String> = HashMap()
            map["Verified Type"] = "ID Card"
            AnalysisHelper.logEvent("Verifications_Choose_verify_type", map)
            // Users for whom hiddenVideo() is true go to ID verification; all others go to the
            // recording guide.
            if (UserManager.instance.user?.hiddenVideo() == true) {
                go("/user/verifyId")
            } else {
                go("/user/verifyIdByRecordGuide")
            }
        }
    }

    /**
     * Example: 3 comments gives the label followed by " (3)". Zero or negative counts show the
     * label alone.
     */
    private fun initComments() {
        val commentsStr = buildString {
            append(com.ralrofen.common.R.string.comments_on_my_profile.string())
            val profileCommentNumber = userInfo.profileCommentNumber
            if (profileCommentNumber > 0) {
                append(" ")
                append("($profileCommentNumber)")
            }
        }
        tvCommentsOnMyProfile.text = commentsStr
    }


    // 我的匹配偏好
    private fun initMyPreference() {
        // Builds a comma-joined summary of gender, age range, relationship, distance and, when
        // enabled, living-with. The isNotEmpty checks put ", " only between parts that exist. If
        // the result is empty, tvMyPreference keeps whatever text it had before.
        val matchPreference = buildString {
            val tempMatchGender = TypeConfig.instance.typeMatchGender.getValueListByKey(userInfo.matchGender).joinToString()
            // The builder is always empty at this point, so gender text always takes the second
            // form; later parts add their own separator.
            if (tempMatchGender.isNotEmpty()) append(if (isNotEmpty()) ", $tempMatchGender" else tempMatchGender)

            // The age range is shown only when both bounds are positive, and it is normalised in
            // place on userInfo.matchAge: clamped into the configured range, swapped if reversed,
            // then widened to a span of at least 4. With a configured range of 18 to 80, the pair
            // 20 and 22 becomes 20 - 24, while 76 and 79 becomes 75 - 79 because there is no room
            // above.
            if (userInfo.matchAge.min > 0 && userInfo.matchAge.max > 0) {
                // 年龄不在配置区间内时重置为区间边界
                val matchAgeMin = int(R.integer.match_age_min)
                val matchAgeMax = int(R.integer.match_age_max)
                if (userInfo.matchAge.min !in matchAgeMin..matchAgeMax) {
                    userInfo.matchAge.min = matchAgeMin
                }
                if (userInfo.matchAge.max !in matchAgeMin..matchAgeMax) {
                    userInfo.matchAge.max = matchAgeMax
                }

                // 最小值大于最大值时交换
                if (userInfo.matchAge.min > userInfo.matchAge.max) {
                    userInfo.matchAge.min = userInfo.matchAge.max.also { userInfo.matchAge.max = userInfo.matchAge.min }
                }
                // 保证年龄跨度至少为 4，上限不够时向下扩展
                if (userInfo.matchAge.max - userInfo.matchAge.min < 4) {
                    if (matchAgeMax - userInfo.matchAge.max < 4) {
                        userInfo.matchAge.min = userInfo.matchAge.max - 4
                    } else {
                        userInfo.matchAge.max = userInfo.matchAge.min + 4
                    }
                }
                append("${if (isNotEmpty()) ", " else ""}${userInfo.matchAge.min} - ${userInfo.matchAge.max}")
            }

            val tempRelation =
                TypeConfig.instance.typeRelation.getValueListByKey(userInfo.relation).joinToString()
            if (tempRelation.isNotEmpty()) append("${if (isNotEmpty()) ", " else ""}$tempRelation")

            // need_kilometers_for_filter chooses between two distance tables. Only the second
            // table gets the key remapping below.
            val tempDistance = if (boolean(R.bool.need_kilometers_for_filter)) {
                val matchDistance = userInfo.matchDistance
                TypeConfig.instance.typeDistance.getValueByKey(matchDistance)
            } else {
                // 距离为 1 时取本地保存的距离，为 2 时按 0 处理
                var matchDistance = if (userInfo.matchDistance == 1L) {
                    // 8 is the fallback used when nothing is saved under key_distance_spark_empty.
                    SharedPreferenceUtil.get("key_distance_spark_empty", 8L).toLong()
                } else {
                    userInfo.matchDistance
                }
                if (matchDistance == 2L) matchDistance = 0L
                TypeConfig.instance.typeDistanceSparkIsEmpty.getValueByKey(matchDistance)
            }
            if (tempDistance.isNotEmpty()) append("${if (isNotEmpty()) ", " else ""}$tempDistance")

            // The living-with part is prefixed with the my_match_lives_with label and joins the
            // summary like the other parts.
            if (boolean(R.bool.need_match_living_with)) {
                val tempDisability =
                    TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(userInfo.matchDisability).joinToString()
                if (tempDisability.isNotEmpty()) {
                    val text = "${string(R.string.my_match_lives_with)} $tempDisability"
                    append("${if (isNotEmpty()) ", " else ""}$text")
                }
            }
        }
        if (matchPreference.isNotEmpty()) {
            tvMyPreference.text = matchPreference
        }
    }

    // 初始化 headline
    private fun initHeadline() {
        // The hint is cleared when there is text, so it cannot show behind a headline.
        if (userInfo.headline.isNotEmpty()) {
            tvHeadlineContent.hint = ""
            tvHeadlineContent.setOriginalText(userInfo.headline.replaceBlankLeaveOne("\n"))
        } else {
            tvHeadlineContent.hint = string(R.string.tips_complete_profile_headline)
        }
        findViewById<View>(com.ralrofen.user.R.id.layout_headline).click {
            jumpEditHeadline()
        }
    }

    /**
     * Stops any playing music, then opens the text dialog bounded by the headline minimum and
     * maximum. Save always stores the text, redraws it, queues user[headline] and logs "filled".
     * Skip logs "skip" in every case.
     */
    private fun jumpEditHeadline() {
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        EditProfileContentDialog(
            requireContext(),
            title = string(R.string.label_headline),
            limitMax = int(R.integer.headline_max_limit),
            limitMin = int(R.integer.headline_min_limit),
            originalText = userInfo.headline,
            placeHolder = string(R.string.tips_complete_profile_headline),
            editTextMarginTop = 120.dp.toInt(),
            onSave = { content ->
                kotlin.run outer@{
                    userInfo.headline = content
                    tvHeadlineContent.setOriginalText(userInfo.headline.replaceBlankLeaveOne("\n"))
                    // The first updateProfile call on this fragment may also show the rate dialog.
                    updateProfile("user[headline]", content)
                    AnalysisHelper.logEvent("Edit_Profile_Headline_Edit", hashMapOf("Result" to "filled"))
                }
            }, onSkip = { content ->
                kotlin.run outer@{
                    // 跳过时内容长度达到下限仍然保存
                    if (content.trim().length >= int(R.integer.headline_min_limit)) {
                        userInfo.headline = content
                        tvHeadlineContent.setOriginalText(userInfo.headline.replaceBlankLeaveOne("\n"))
                        updateProfile("user[headline]", content)
                    }
                    AnalysisHelper.logEvent("Edit_Profile_Headline_Edit", hashMapOf("Result" to "skip"))
                }
            }
        ).show()
    }

    // 初始化 about me
    private fun initAboutMe() {
        // Unlike the headline, no hint is set here when the text is empty.
        if (userInfo.about.isNotEmpty()) {
            tvAboutMeContent.setOriginalText(userInfo.about.replaceBlankLeaveOne("\n"))
        }
        findViewById<View>(com.ralrofen.user.R.id.layout_about_me).click {
            jumpEditAbout()
        }
    }

    /**
     * Follows the same save and skip rules as jumpEditHeadline, using the about-me limits and the
     * user[about] key.
     */
    private fun jumpEditAbout() {
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        EditProfileContentDialog(
            requireContext(),
            title = string(R.string.label_about_me),
            limitMax = int(R.integer.about_me_max_limit),
            limitMin = int(R.integer.about_me_min_limit),
            originalText = userInfo.about,
            placeHolder = string(R.string.tips_complete_profile_about_me),
            onSave = { content ->
                kotlin.run outer@{
                    userInfo.about = content
                    tvAboutMeContent.setOriginalText(userInfo.about.replaceBlankLeaveOne("\n"))
                    updateProfile("user[about]", content)
                    AnalysisHelper.logEvent("Edit_Profile_About_Me_Edit", hashMapOf("Result" to "filled"))
                }
            }, onSkip = { content ->
                kotlin.run outer@{
                    // 跳过时内容长度达到下限仍然保存
                    if (content.trim().length >= int(R.integer.about_me_min_limit)) {
                        userInfo.about = content
                        tvAboutMeContent.setOriginalText(userInfo.about.replaceBlankLeaveOne("\n"))
                        updateProfile("user[about]", content)
                    }
                    AnalysisHelper.logEvent("Edit_Profile_About_Me_Edit", hashMapOf("Result" to "skip"))
                }
            }
        ).show()
    }



    /**
     * Created after MainInfoEditor, so the birthday listener's safe call reaches this editor only
     * from this point on.
     */
    private fun initLiveWith() {
        positiveSinceEditor = PositiveSinceEditor(this)
        positiveSinceEditor!!.attach()
    }

    /**
     * The row is marked gold for users who are not gold, since setIsGold receives the negation.
     * The displayed label is resolved from the unfiltered type list.
     */
    private fun initIncome() {
        pcAnnualIncome.setIsGold(userInfo.isGold.not())
        // 初始化年收入
        val typeIncome = TypeConfig.instance.typeIncome
        var curContent = typeIncome.getValueByKey(userInfo.income)
        pcAnnualIncome.setContent(curContent)

        // keep options from the certified minimum up, plus the minimum income option itself
        val typeIncome1 = TypeConfig.instance.typeIncome.apply {
            if (pcAnnualIncome.boolean(com.ralrofen.common.R.bool.income_at_least_300000)) {
                data = data.filter { it.key >= pcAnnualIncome.int(com.ralrofen.common.R.integer.minimum_income_certified) || it.key == pcAnnualIncome.int(com.ralrofen.common.R.integer.minimum_income_key).toLong()}
            }
        }
        // The filtered list is registered under user[income], the same key the row's tap opens
        // StuffInfoDialog with. Without the income_at_least_300000 flag, the list is registered
        // unfiltered.
        TypeDataProduction.instance.replaceTypeData("user[income]", typeIncome1)

        pcAnnualIncome.click {
            showStuffDialog("user[income]")
        }

        pcAnnualIncome.visible()
    }

    /**
     * init pcReceivedHpvVaccine view
     */
    private fun initReceivedHpvVaccine() {
        // The row is hidden unless is_show_hpv_vaccine is on; the label comes from the stored key.
        if (boolean(com.ralrofen.common.R.bool.is_show_hpv_vaccine)) {
            pcReceivedHpvVaccine.visible()
            // received hpv vaccine
            val typeReceivedHpv = TypeConfig.instance.typeReceivedHpv
            typeReceivedHpv.getValueByKey(userInfo.receivedGardasilVaccine).let {
                pcReceivedHpvVaccine.setContent(it)
            }

            pcReceivedHpvVaccine.click {
                showStuffDialog("user[receivedGardasilVaccine]")
            }
        } else pcReceivedHpvVaccine.gone()
    }

    /**
     * init pcNetWorth view
     */
    private fun initNetWorth() {
        // Gated by app_need_net_worth. Filtering reuses the income_at_least_300000 flag and keeps
        // keys from minimum_net_worth_key upward.
        if (boolean(com.ralrofen.common.R.bool.app_need_net_worth)) {
            val typeNetWorth = TypeConfig.instance.typeNetWorth
            pcNetWorth.setContent(typeNetWorth.getValueByKey(userInfo.netWorth))
            pcNetWorth.setIsGold(userInfo.isGold.not())

            // only offer net worth options from the minimum key up
            val usTypeNetWorth = TypeConfig.instance.typeNetWorth.apply {
                if (pcNetWorth.boolean(com.ralrofen.common.R.bool.income_at_least_300000)) {
                    data = data.filter { it.key >= pcNetWorth.int(com.ralrofen.common.R.integer.minimum_net_worth_key) }
                }
            }
            // Registered under user[netWorth], the key the row's tap opens the dialog with.
            TypeDataProduction.instance.replaceTypeData("user[netWorth]", usTypeNetWorth)

            pcNetWorth.click {
                // type netWorth
                showStuffDialog("user[netWorth]")
            }
        } else pcNetWorth.gone()
    }

    /**
     * The choice rows below all follow the same pattern: the label comes from the stored key
     * through TypeConfig, and a tap opens StuffInfoDialog for the matching form field key.
     */
    private fun initHeight() {
        // height
        val typeHeight = TypeConfig.instance.typeHeight
        typeHeight.getValueByKey(userInfo.height).let {
            pcHeight.setContent(it)
        }
        pcHeight.click {
            showStuffDialog("user[height]")
        }
    }

    private fun initEye() {
        // eye
        val typeEye = TypeConfig.instance.typeEye
        typeEye.getValueByKey(userInfo.eyes).let {
            pcEyeColor.setContent(it)
        }
        pcEyeColor.click {
            showStuffDialog("user[eyes]")
        }
    }

    private fun initHair() {
        // hair
        val typeHair = TypeConfig.instance.typeHair
        typeHair.getValueByKey(userInfo.hair).let {
            pcHairColor.setContent(it)
        }
        pcHairColor.click {
            showStuffDialog("user[hair]")
        }
    }

    private fun initSign() {
        // sign
        val typeSign = TypeConfig.instance.typeSign
        typeSign.getValueByKey(userInfo.sign).let {
            pcSign.setContent(it)
        }
        pcSign.click {
            showStuffDialog("user[sign]")
        }
    }

    private fun initBody() {
        // body
        val typeBody = TypeConfig.instance.typeBody
        typeBody.getValueByKey(userInfo.body).let {
            pcBodyType.setContent(it)
        }
        pcBodyType.click {
            showStuffDialog("user[body]")
        }
    }

    private fun initEducation() {
        // education
        val typeEducation = TypeConfig.instance.typeEducation
        typeEducation.getValueByKey(userInfo.education).let {
            pcEducation.setContent(it)
        }
        pcEducation.click {
            showStuffDialog("user[education]")
        }
    }

    private fun initHavePet() {
        val typePets = TypeConfig.instance.typePets
        typePets.getValueByKey(userInfo.pet).let {
            pcHavePets.setContent(it)
        }
        pcHavePets.click {
            showStuffDialog("user[pet]")
        }
    }

    private fun initEthnicity() {
        // ethnicity
        val typeEthnicity = TypeConfig.instance.typeEthnicity
        typeEthnicity.getValueByKey(userInfo.ethnicity).let {
            pcEthnicity.setContent(it)
        }
        pcEthnicity.click {
            showStuffDialog("user[ethnicity]")
        }
    }

    /**
     * Language uses getValueListByKey, so a single stored key can show several labels joined by ",
     * ".
     */
    private fun initLanguage() {
        // language
        val typeLanguage = TypeConfig.instance.typeLanguage
        typeLanguage.getValueListByKey(userInfo.language).joinToString().let {
            pcLanguages.setContent(it)
        }
        pcLanguages.click {
            showStuffDialog("user[language]")
        }
    }

    private fun initReligion() {
        // religion
        val typeReligion = TypeConfig.instance.typeReligion
        typeReligion.getValueByKey(userInfo.religion).let {
            pcReligion.setContent(it)
        }
        pcReligion.click {
            showStuffDialog("user[religion]")
        }
    }

    private fun initSmoke() {
        // smoking
        val typeSmoke = TypeConfig.instance.typeSmoke
        typeSmoke.getValueByKey(userInfo.smoke).let {
            pcSmoking.setContent(it)
        }
        pcSmoking.click {
            showStuffDialog("user[smoke]")
        }
    }

    private fun initDrink() {
        // drinking
        val typeDrink = TypeConfig.instance.typeDrink
        typeDrink.getValueByKey(userInfo.drink).let {
            pcDrinking.setContent(it)
        }
        pcDrinking.click {
            showStuffDialog("user[drink]")
        }
    }

    private fun initHaveChildren() {
        // have children
        val typeHaveChildren = TypeConfig.instance.typeHaveChildren
        typeHaveChildren.getValueByKey(userInfo.haveChildren).let {
            pcHaveChildren.setContent(it)
        }
        pcHaveChildren.click {
            showStuffDialog("user[haveChildren]")
        }
    }

    private fun initWantChildren() {
        // want children
        val typeWantChildren = TypeConfig.instance.typeWantChildren
        typeWantChildren.getValueByKey(userInfo.wantChildren).let {
            pcWantChildren.setContent(it)
        }
        pcWantChildren.click {
            showStuffDialog("user[wantChildren]")
        }
    }

    /**
     * Save handler for the about-my-match dialog, kept as a property and passed as onSave. It
     * stores the text, redraws it, queues user[matchAbout] and logs "filled".
     */
    private val onSaveAboutMyMatch: (String) -> Unit = {
        userInfo.matchAbout = it
        tvAboutMyMatchContent.setOriginalText(it.replaceBlankLeaveOne("\n"))
        updateProfile("user[matchAbout]", it)
        val map = HashMap<String, String>()
        map["Result"] = "filled"
        AnalysisHelper.logEvent("Edit_Profile_About_My_Match_Edit", map)
    }





    private fun initPoliticalBelief() {
        val typePolitical = TypeConfig.instance.typePolitical
        val politicalBeliefs = typePolitical.getValueByKey(userInfo.politicalBelief)
        pcPoliticalBeliefs.setContent(politicalBeliefs)
        pcPoliticalBeliefs.click {
            showStuffDialog("user[politicalBelief]")
        }
    }

    /**
     * When the text is empty, the view is left untouched.
     */
    private fun initMatchAbout() {
        if (userInfo.matchAbout.length > 0) { //autocrafted --> 判断是否为空
            tvAboutMyMatchContent.setOriginalText(userInfo.matchAbout.replaceBlankLeaveOne("\n"))
        }
        findViewById<View>(R.id.layout_about_my_match).click {
            jumpEditMatchAbout()
        }
    }

    /**
     * When need_my_life_goal is on, the cached goal is shown first and then refreshed from the
     * server. When it is off, the section is hidden and no request is made.
     */
    private fun initMyLifeGoal() {
        if (boolean__2(com.ralrofen.common.R.bool.need_my_life_goal)) {
            if (userInfo.wishGoal != null && userInfo.wishGoal!!.content.trim().length > 0) {
                tvAboutMyGoalContent.setOriginalText(
                    userInfo.wishGoal!!.content.replaceBlankLeaveOne("\n")
                )
            }
            findViewById<View>(R.id.layout_my_life_goals).visible()
            findViewById<View>(R.id.layout_my_life_goals).click(editLifeWishTouchAction)
            refreshMyLifeGoal()
        } else {
            findViewById<View>(R.id.layout_my_life_goals).gone()
        }
    }

    /**
     * On success the goal replaces userInfo.wishGoal, and userInfo is written back to UserManager.
     * A blank goal leaves the previous text on screen. Errors are ignored.
     */
    private fun refreshMyLifeGoal() {
        ApiService.api.getMyWishInfo()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<LifeWishEntity>(
                    onSuccess = {
                        userInfo.wishGoal = it
                        UserManager.instance.setUser(userInfo)
                        if (userInfo.wishGoal != null && userInfo.wishGoal!!.content.trim().length > 0) {
                            tvAboutMyGoalContent.setOriginalText(
                                userInfo.wishGoal!!.content.replaceBlankLeaveOne("\n")
                            )
                        }
                    }, onError = { }
                )
            )
    }

    /**
     * Reads its limits through int__3. Skip saves the text only when its trimmed length meets the
     * minimum, and logs "skip" either way.
     */
    private fun jumpEditMatchAbout() {
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        EditProfileContentDialog(
            requireContext(),
            title = string(R.string.edit_profile_about_my_match),
            limitMax = int__3(com.ralrofen.common.R.integer.about_match_max_limit),
            limitMin = int__3(com.ralrofen.common.R.integer.about_match_min_limit),
            originalText = userInfo.matchAbout,
            placeHolder = string(com.ralrofen.common.R.string.tips_complete_profile_match),
            onSave = onSaveAboutMyMatch,
            onSkip = {
                if (it.trim().length >= int__3(com.ralrofen.common.R.integer.about_match_min_limit)) {
                    userInfo.matchAbout = it
                    tvAboutMyMatchContent.setOriginalText(it.replaceBlankLeaveOne("\n"))
                    updateProfile("user[matchAbout]", it)
                }
                val map = HashMap<String, String>()
                map["Result"] = "skip"
                AnalysisHelper.logEvent("Edit_Profile_About_My_Match_Edit", map)
            }
        ).show()
    }

    /**
     * Prefixes a bullet and collapses blanks with a tab; used for the joined hint text.
     */
    private val hobbyTransform = { input: String ->
        "● ${input.replaceBlankLeaveOne("\t") ?: ""}"
    }







    /**
     * Hidden entirely under has_favorite_things_feature. Otherwise the list holds the customized
     * hobbies first, then the labels for the stored hobby key; two custom tags plus labels A and B
     * give four tags in that order. The hint shows only when hobby is 0 and there are no
     * customized hobbies; otherwise the flow layout is built collapsed.
     */
    private fun initHobbies() {
        if (boolean__2(com.ralrofen.common.R.bool.has_favorite_things_feature)) {
            layoutHobbies.gone()
            return
        }
        layoutHobbies.visible()

        val hobbyList = ArrayList<String>()
        val customizedHobbyList = userInfo.customizedHobbyList
        customizedHobbyList.forEach {
            hobbyList.add(it.content)
        }
        val typeInterest = TypeConfig.instance.typeInterest
        val defaultHobbyList = typeInterest.getValueListByKey(userInfo.hobby)
        hobbyList += defaultHobbyList

        tvHobbiesHint.text = hobbyList.joinToString(transform = hobbyTransform)

        //autocrafted --> 若没有任何兴趣爱好
        if ((userInfo.hobby == 0) && customizedHobbyList.isEmpty()) {
            tvHobbiesHint.visible()
            flowlayoutHobbies.gone()
        } else {
            tvHobbiesHint.gone()
            flowlayoutHobbies.visible()
            initHobbiesFlowLayout(flowlayoutHobbies, hobbyList, tvFlowMore)
        }

        // The add button and the edit icon are hidden in every case that gets past the early
        // return.
        tvAddHobbies.gone()
        ivHobbiesEdit.visible(false)
    }

    /**
     * Fills the layout with one tag view per string, with no line limit and no "more" label.
     */
    private fun initFlowLayout(flowView: FlowLayout, dataList: List<String>) {
        flowView.removeAllViews()

        dataList.forEach {
            val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text = it
            flowView.addView(view, null)
        }
    }


    /**
     * Shows the "more" label only when the collapsed fill left items out. Tapping it refills the
     * layout with expand set to true and hides the label.
     */
    private fun initHobbiesFlowLayout(
        flowView: FlowLayout, dataList: List<String>, tvFlowMore: TextView
    ) {
        if (initFlowData(flowView, dataList)) {
            tvFlowMore.visible()
        } else {
            tvFlowMore.gone()
        }
        tvFlowMore.click {
            initFlowData(flowView, dataList, true)
            tvFlowMore.gone()
        }
    }

    /**
     * Returns whether items were left out. When collapsed, the last shown index comes from
     * calculateItemLine; when expanded, it is the last index of the list. Example: 10 items with a
     * limit of 6 adds items 0 to 6 and returns true. The layout is cleared first, so repeated
     * calls replace the tags rather than append to them.
     */
    internal fun initFlowData(
        flowLayout: FlowLayout,
        dataList: List<String>,
        expand: Boolean = false
    ): Boolean {
        var unfoldedLimitIndex = dataList.size - 1
        flowLayout.removeAllViews()
        var currentIndex = 0

        val hasMore = if (!expand) {
            unfoldedLimitIndex = calculateItemLine(dataList)
            unfoldedLimitIndex < dataList.size - 1
        } else {
            false
        }
        for (item in dataList) {
            val view = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            view.findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text =
                item.replaceBlankLeaveOne("\t")
            flowLayout.addView(view, null)

            // Pre-increment: after item k is added the counter is k+1, so the loop stops right
            // after the limit index has been added.
            if (++currentIndex > unfoldedLimitIndex) {
                break
            }
        }
        return hasMore
    }

    private fun calculateItemLine(contentList: List<String>, maxLine: Int = 3): Int {
        val textView = UIHelper.inflate(context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            .findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        var lines = 1
        // Text is measured with the paint of an inflated tag view that is never attached to the
        // layout.
        val availableWidth = requireContext().resources.displayMetrics.widthPixels - 32.dp2Px()
        var lineRestWidth = availableWidth
        var index = 0
        // extra width of a tag besides its text
        val paddingAndIconWidth = 36.dp2Px()
        fun getItemWidth(content: String, paint: TextPaint) =
            Layout.getDesiredWidth(content, 0, content.length, paint).toInt() + paddingAndIconWidth

        contentList.forEach {
            val itemWidth = getItemWidth(it, textView.paint)
            if (lineRestWidth < itemWidth) {
                lines += 1
                if (lines > maxLine) {
                    return index - 1
                }
                lineRestWidth = availableWidth
            }
            index += 1
            lineRestWidth -= itemWidth
        }
        return index - 1
    }

    /**
     * layoutMusic is hidden in every case. pcMusic is shown unless the favorite-things feature
     * replaces it. A favoriteMusic of 0 clears the content; otherwise the labels for the key are
     * joined with ", ". The new-tip icon is added to the title on each call.
     */
    internal fun initMusic() {
        pcMusic.getTitle().addEndImage(com.ralrofen.common.R.drawable.icon_new_tip, null, true)
        layoutMusic.gone()
        if (boolean__2(com.ralrofen.common.R.bool.has_favorite_things_feature)) {
            pcMusic.gone()
            return
        }
        pcMusic.visible()
        val typeMusic = TypeConfig.instance.typeMusic
        val defaultMusicList = typeMusic.getValueListByKey(userInfo.favoriteMusic)

        if (userInfo.favoriteMusic != 0) {
            pcMusic.setContent(defaultMusicList.joinToString(separator = ", "))
        } else {
            pcMusic.setContent("")
        }
        pcMusic.click {
            showStuffDialog("user[favoriteMusic]")
        }
    }








    //展示本联系照片



    private fun setAvatar(
        photoEntity: PhotoEntity, showloading: Boolean, finish: () -> Unit
    ) {
        // Sets the avatar on the server by attachId; success updates only the avatar URL on
        // UserManager's user. The last callback given to HttpResultSubscriber hides the loading
        // indicator if this call showed it, then runs finish.
        if (showloading) showLoading()
        ApiService.api.setAvatar(photoEntity.attachId).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<SetAvatarEntity>(null, {
                    UserManager.getInstance().user?.avatar = photoEntity.url
                }, {
                }, {
                    if (showloading) dismissLoading()
                    finish.invoke()
                })
            )
    }

    /**
     * 上传视频选择弹框
     */
    fun uploadVideoDialog() {
        val mChooseUploadVideoDialog = ChooseUploadVideoDialog(requireContext(), {
            // Both choices use REQUEST_CODE_CHOOSE_VIDEO, so the activity receives the result under
            // one code.
            go("/recordVideo/edit", requireActivity(), REQUEST_CODE_CHOOSE_VIDEO)
            AnalysisHelper.logEvent("Edit_Profile_My_video_Album_Page_View")
        }) {
            go("/recordVideo/record", requireActivity(), REQUEST_CODE_CHOOSE_VIDEO)
            AnalysisHelper.logEvent("Edit_Profile_My_video_Take_page_view")
        }
        mChooseUploadVideoDialog.show()
        // Logged when the chooser opens, separately from the page-view events each route logs.
        AnalysisHelper.logEvent("Edit_Profile_My_Video_Upload")
    }

    /**
     * Three-column grid in which tile 0 spans 2×2 and every other tile 1×1. The data and the
     * adapter are rebuilt on each call, which is what lets changePhotoOrder call this method again
     * after an avatar change.
     */
    private fun initPhotoList() {
        val gridPhotoLayoutManger =
            SpannedGridLayoutManager(requireContext(), { position ->
                return@SpannedGridLayoutManager if (position == 0) {
                    SpannedGridLayoutManager.SpanInfo(2, 2)
                } else {
                    SpannedGridLayoutManager.SpanInfo(1, 1)
                }
            }, 3, 1.0f)
        rvEditProfilePhoto.layoutManager = gridPhotoLayoutManger

        initPhotoData()
        // Positions at or beyond photoList.size start the add-photo flow.
        mPhotoAdapter = EditPhotoAdapter(requireContext(), photoList) { position ->

            if (position >= photoList.size) {
                /**
                 * 添加照片
                 */
                jumpAddPhoto()
            } else {
                val photo = photoList[position]
                // The album of a tile is found with contains, checking public, private, luxury and
                // pet in that order. A public tile opens the gallery dialog when position+1 is
                // below both 6 and showPublicPhotoCount, and the manage page otherwise. With 6
                // shown, tiles 0 to 4 open the gallery and tile 5 the manage page; with 4 shown,
                // tiles 0 to 2 open the gallery and tile 3 the manage page.
                if (publicPhotoList.contains(photo)) {
                    /**
                     * 公有照片
                     */
                    if (position + 1 < 6 && position + 1 < showPublicPhotoCount) {
                        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()

                        GalleryPhotoDialog(
                            this, defaultPosition = position
                        ).show()
                    } else {
                        go("/user/managePhoto")
                    }
                } else if (privatePhotoList.contains(photo)) {
                    /**
                     * 私有照片
                     */
                    go("/user/managePhoto", param = { withInt("type", 1002) })
                } else if (luxuryPhotoList.contains(photo)) {
                    /**
                     * 豪车
                     */
                    go("/user/managePhoto", param = { withInt("type", 1003) })
                } else if (petPhotoList.contains(photo)) {
                    /**
                     * 宠物
                     */
                    go("/user/managePhoto", param = { withInt("type", 1007) })
                }
            }
        }.also {
            it.setOnActionListener(object : EditPhotoAdapter.OnActionListener {
                override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                    // Drag moves arrive here, and changePhotoOrder sends them to the server.
                    changePhotoOrder(fromPosition, toPosition)
                }
            })
        }
        rvEditProfilePhoto.adapter = mPhotoAdapter
        val callback = ManagePhotoItemTouchHelperCallback(mPhotoAdapter as ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter)
        // Detaches the helper from the previous build before attaching a new one, so a rebuilt
        // grid is never driven by two helpers.
        photoItemTouchHelper?.attachToRecyclerView(null)
        photoItemTouchHelper = ItemTouchHelper(callback).also { it.attachToRecyclerView(rvEditProfilePhoto) }
    }

    /**
     * Moves the photo locally, then sends the full public attachId order with album type 1. Grid
     * positions match public indices because public photos lead photoList. On success,
     * publicPhotoList is replaced by the server's order, written to UserManager's user, and
     * ChangeAlbumOrderEvent is posted; changeAlbumOrder in this class handles that event too.
     */
    private fun changePhotoOrder(fromPosition: Int, toPosition: Int) {
        if (publicPhotoList.isEmpty()) return
        EditProfileFragment@ this.publicPhotoList.moveItem(fromPosition, toPosition)
        val attachidList = publicPhotoList.map { it.attachId }.toMutableList()
        showLoading()
        ApiService.api.changePhotoOrder(1, attachidList).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber<AlbumEntity>(this, { album ->
                EditProfileFragment@ this.publicPhotoList.apply {
                    clear()
                    addAll(album.photos)
                }
                UserManager.getInstance().user?.photos = publicPhotoList
                EventBusHelper.post(ChangeAlbumOrderEvent())
                // Position 0 is the avatar tile. Moving a photo into or out of it makes the new
                // first photo the avatar, and the grid is rebuilt and an empty updateProfile is
                // queued only after that request finishes.
                if (fromPosition == 0 || toPosition == 0) {
                    setAvatar(album.photos[0], false) {
                        dismissLoading()
                        userInfo.updatePhotoList(album)
                        //修改头像之后要刷新列表
                        initPhotoList()
                        updateProfile("", "")
                    }
                } else {
                    dismissLoading()
                }
            }, {
                dismissLoading()
            })
        )
    }

    /**
     * Clamps both indices to at most size and returns when the target is negative; otherwise it
     * removes the item and inserts it at the target. Example: moving 0 to 2 in [A, B, C] gives [B,
     * C, A].
     */
    private fun MutableList<PhotoEntity>.moveItem(fromIndex: Int, toIndex: Int) {
        val newFromIndex = fromIndex.coerceAtMost(size)
        val newToIndex = toIndex.coerceAtMost(size)
        if (newToIndex < 0 || newToIndex - 1 > size) {
            return
        }
        add(newToIndex, removeAt(newFromIndex))
    }

    /**
     * A maxSize of 0 or less means "what is left": private_album_num minus the current public
     * count. For example, a limit of 9 with 4 public photos allows 5. The route opens only after
     * the photo permission request calls back.
     */
    fun jumpAddPhoto(maxSize: Int = 0) {
        val mMaxSize = if (maxSize <= 0) int(R.integer.private_album_num) - publicPhotoList.size else maxSize
        PermissionHelper.requestByPhoto(requireActivity()) {
            go("/common/addPhoto",
                param = {
                    withInt("maxSelectedPhoto", mMaxSize)
                })
        }
        AnalysisHelper.logEvent("Edit_Profile_Grid_Upload_Touch")
    }

    /**
     * Tags each album's photos with its type code, takes the first photo of the private, luxury
     * and pet albums, and gives the public album the remaining slots out of six. Example: private
     * and luxury non-empty, pet empty leaves 4 public slots, so 7 public photos yield 4 public
     * tiles plus 1 private and 1 luxury.
     */
    private fun initPhotoData() {
        publicPhotoList = userInfo.photos.apply {
            forEach {
                it.type = 1001
            }
        }

        privatePhotoList = userInfo.privateAlbum.apply {
            forEach {
                it.type = 1002
            }
        }
        if (boolean(R.bool.is_show_luxury_photo)) {
            luxuryPhotoList = userInfo.luxuryAlbum.apply {
                forEach {
                    it.type = 1003
                }
            }
        }
        if (boolean(R.bool.is_show_pet_photo )) {
            petPhotoList = userInfo.petAlbum.apply {
                forEach {
                    it.type = 1007
                }
            }
        }
        // Each of these sublists holds at most one photo, because the counts are capped at 1.
        val privatePhotoList1 = privatePhotoList.subList(0, privatePhotoList.size.coerceAtMost(SHOW_PRIVATE_PHOTO_COUNT))
        val luxuryPhotoList1 = luxuryPhotoList.subList(0, luxuryPhotoList.size.coerceAtMost(SHOW_LUXURY_PHOTO_COUNT))
        val petPhotoList1 = petPhotoList.subList(0, petPhotoList.size.coerceAtMost(SHOW_PET_PHOTO_COUNT))

        showPublicPhotoCount = SHOW_PHOTO_COUNT
        if (privatePhotoList1.isNotEmpty()) {
            showPublicPhotoCount--
        }
        if (luxuryPhotoList1.isNotEmpty()) {
            showPublicPhotoCount--
        }
        if (petPhotoList1.isNotEmpty()) {
            showPublicPhotoCount--
        }
        pictureBeanList = publicPhotoList.subList(0, publicPhotoList.size.coerceAtMost(showPublicPhotoCount))
        Flog.d("firstIn:$firstIn")
        // Only the public, pet and luxury URLs are suffixed, and only on the first pass.
        if (firstIn) {
            publicPhotoList.forEach { it.url = it.url.appendUrlSuffix() }
            petPhotoList.forEach { it.url = it.url.appendUrlSuffix() }
            luxuryPhotoList.forEach { it.url = it.url.appendUrlSuffix() }
            firstIn = false
            SharedPreferenceUtil.put("need_refresh_profile_photo", false)
        }
        // Refilled in place, so the adapter holding this list sees the new tiles once it is
        // notified.
        photoList.clear()
        photoList.addAll(pictureBeanList)
        photoList.addAll(privatePhotoList1)
        photoList.addAll(luxuryPhotoList1)
        photoList.addAll(petPhotoList1)
    }

    /**
     * Joins the non-empty parts that are not "N/A" with ", ". Example: city "Springfield", state
     * "N/A", country "US" gives "Springfield, US".
     */
    private fun getLocationStr(city: String? = "", state: String?, country: String?): String {
        val sBuffer = StringBuffer()
        if (!TextUtils.isEmpty(city) && "N/A" != city) {
            if (!TextUtils.isEmpty(sBuffer.toString())) {
                sBuffer.append(", ")
            }
            sBuffer.append(city)
        }
        if (!TextUtils.isEmpty(state) && "N/A" != state) {
            if (!TextUtils.isEmpty(sBuffer.toString())) {
                sBuffer.append(", ")
            }
            sBuffer.append(state)
        }
        if (!TextUtils.isEmpty(country) && "N/A" != country) {
            if (!TextUtils.isEmpty(sBuffer.toString())) {
                sBuffer.append(", ")
            }
            sBuffer.append(country)
        }
        return sBuffer.toString()
    }

    /**
     * Queues one field change on UploadUserInfoService, passing the form key (for example
     * "user[headline]") and its value as extras. When is_showing_rate_us is on, the first call on
     * this fragment also tries the rate dialog, and showRateUsDialog can still decide not to show
     * it.
     */
    fun updateProfile(paramsName: String, paramsInfo: String) {
        if (boolean(R.bool.is_showing_rate_us) && !rateUsIsShow) {
            showRateUsDialog()
            rateUsIsShow = true
        }
        val intent = Intent(requireContext(), UploadUserInfoService::class.java)
        intent.putExtra("updateName", paramsName)
        intent.putExtra("updateInfo", paramsInfo)
        UploadUserInfoService.enqueueWork(requireContext(), intent)
    }

    /**
     * Checks the second-to-last character and removes the last two, which matches the ", " left
     * after a trailing place. Example: "At Park, " becomes "At Park". Strings that do not end in a
     * comma followed by one character pass through unchanged.
     */
    private fun removeLastComma(str: String): String {
        return if (str.isNotEmpty() && str[str.lastIndex - 1].toString() == ",") str.substring(
            0, str.lastIndex - 1
        ) else str
    }

        /**
         * A blank coverUrl marks the add slot that initVideoList appends, and opens the upload
         * chooser. Any other item plays, with the user's id passed along.
         */
        private fun onVideoItemClick(
            videoAdapter: MyProfileVideoAdapter,
            mContext: EditProfileFragment,
            adapter: BaseQuickAdapter<*, *>,
            view: View,
            position: Int
        ) {
            val item = videoAdapter.data[position]
            if (item.coverUrl.isEmpty()) {
                mContext.uploadVideoDialog()
            } else {
                goPlayVideo(item, mContext.userInfo.userId)
            }
        }




    /**
     * The dialog shows in two cases. First, while the app has been opened at least twice and
     * rate-us was never clicked, it shows on every call. Otherwise it shows once ever, recorded
     * under key_is_show_rate_in_upload_photo.
     */
    private fun showRateUsDialog() {
        val openCount = SharedPreferenceUtil.get("KEY_OPEN_APP_COUNT", 0)
        val rateClick = SharedPreferenceUtil.get("KEY_SHOW_RATE_US", false)
        if (openCount >= 2 && !rateClick) {
            RateUsDialog(requireContext()).show()
        } else if (!SharedPreferenceUtil.get(
                "key_is_show_rate_in_upload_photo", false
            )
        ) {
            RateUsDialog(requireContext()).show()
            SharedPreferenceUtil.put("key_is_show_rate_in_upload_photo", true)
        }
    }

    /**
     * Jumps the root ScrollView to the top without animation.
     */
    fun scrollToTop() {
        svRoot.scrollTo(0, 0)
    }

    /**
     * After a payment, reloads the user, refreshes the occupation and main-info editors, and
     * recomputes the gold marks on income and net worth.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        userInfo = UserManager.getInstance().user!!

        occupationEditor?.update()
        mainInfoEditor?.update()
        pcAnnualIncome.setIsGold(!userInfo.isGold)
        pcNetWorth.setIsGold(!userInfo.isGold)
    }

    /**
     * Only state -1 for this user's own profile decrements the count and redraws the label; any
     * other state changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProfileCommentEvent(event: ProfileCommentEvent) {
        if (event.userId == userInfo.userId) {
            event.state?.takeIf {
                it == -1
            }?.run {
                userInfo.profileCommentNumber -= 1
                initComments()
            }
        }
    }

    /**
     * Type 300 starts UploadPhotoService with type 1, open_from EditProfile, and both the state
     * popup and the error display off. A caption is added only when one is present. Any other
     * photo type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        when (event.photoType) {
            300 -> {
                val intent = Intent(requireContext(), UploadPhotoService::class.java)
                intent.putExtra("photoList", Gson().toJson(event.photos))
                intent.putExtra("type", 1)
                intent.putExtra("open_from", "EditProfile")
                intent.putExtra("statePopup", false)
                intent.putExtra("showError", false)
                if (!event.about.isNullOrEmpty()) {
                    intent.putExtra("PHOTO_CAPTION", event.about)
                }
                requireContext().startService(intent)
            }

            else -> {

            }
        }
    }


    /**
     * A null question clears both the prompt and userInfo's question text. The answered count is
     * read from UserManager's user, not from userInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNeedNextAnswerQuestionEvent(event: NeedNextAnswerQuestionEvent) {
        if (event.questionEntity == null) {
            tvNeedAnswerQuestion.text = ""
            userInfo.question.question = ""
        } else {
            tvNeedAnswerQuestion.text = event.questionEntity!!.question
        }

        val user = UserManager.getInstance().user!!
        val count = user.question.answeredCount
        tvFunQuestionAnsweredCount.text =
            string(coreRes.string._answered_new, count)
    }

    /**
     * Patches the edited URL into userInfo without reloading it, then rebuilds the grid tiles.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoEditEvent(event: EditPhotoEvent) {
        updatePhotoData(event.photoEntity)
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    /**
     * Reloads the user and rebuilds the tiles, then tries the rate dialog directly; this path is
     * not limited by rateUsIsShow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        userInfo = UserManager.getInstance().user!!
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
        showRateUsDialog()
    }

    /**
     * The hobby key is saved only when it differs from the stored one and the event marks it as
     * changed. The customized list is replaced in every case: with nulls dropped for userInfo, and
     * unchanged for the shared view model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChooseHobbyEvent(event: ChooseHobbiesSuccessEvent) {
        if (event.selectedKey != userInfo.hobby.toLong() && event.changeSelectedKey) {   // 如果没有替换系统hobby 就不需要修改接口上的hobbyId
            userInfo.hobby = event.selectedKey.toInt()
            updateProfile("user[hobby]", userInfo.hobby.toString())
            AnalysisHelper.logEvent("Edit_Profile_My_Hobbies_Edit", mutableMapOf("Result" to "filled"))
        }
        userInfo.customizedHobbyList = event.customizedHobbyList.filterNotNull().toMutableList()
        userModel.customizedHobbyList.value = event.customizedHobbyList

        initHobbies()
    }

    /**
     * The photo events that follow share one pattern: reload the user, refill photoList, then
     * notify the adapter that holds it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        userInfo = UserManager.getInstance().user!!

        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePublicPhotoToPrivateEvent(event: ChangePublicPhotoToPrivateEvent) {
        userInfo = UserManager.getInstance().user!!

        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePrivatePhotoToPublicEvent(event: ChangePrivatePhotoToPublicEvent) {
        userInfo = UserManager.getInstance().user!!

        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        userInfo = UserManager.getInstance().user!!
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAlbumOrder(event: ChangeAlbumOrderEvent) {
        userInfo = UserManager.getInstance().user!!
        initPhotoData()
        mPhotoAdapter.notifyDataSetChanged()
    }

    /**
     * Reloads the user, then redraws main info and the income, vaccine and net worth rows, so the
     * filtered type lists are registered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        userInfo = UserManager.getInstance().user!!
        mainInfoEditor?.update()
        initIncome()// AnnualIncome
        initReceivedHpvVaccine()
        initNetWorth()
    }

    /**
     * Rebuilds the video list from userInfo as it stands; the user is not reloaded here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileVideoEvent) {
        initVideoList()
    }

    /**
     * Only uploads started from this screen are tracked. One popup is reused across events;
     * cancelling it clears the field, so the next event creates a fresh popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        if (event.openFrom == "EditProfile") {
            if (uploadingPopup == null) {
                uploadingPopup = UploadingPopup(requireActivity())
            }
            uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
            uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
                override fun onCancel() {
                    uploadingPopup = null
                }
            })
            uploadingPopup?.show(event.currentIndex, event.totalNum)
        }
    }

    /**
     * Marks the user as pending locally (verified 2, canSendVerifyPhoto 0), writes the user back
     * to UserManager, and redraws, which initVerifyPhoto renders as the pending state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIdSuccessEvent(event: VerifyIdSuccessEvent) {
        userInfo.verified = 2
        userInfo.canSendVerifyPhoto = 0
        UserManager.getInstance().user = userInfo

        initVerifyPhoto()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMyPreferenceEvent(event: UpdateMyPreferenceEvent) {
        userInfo = UserManager.getInstance().user!!
        initMyPreference()
    }

    /**
     * This overload handles UpdateFirstDateIdeaEvent: it shows the pending toast, reloads the
     * user, and redraws without adding another item decoration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMyPreferenceEvent(event: UpdateFirstDateIdeaEvent) {
        ToastUtils.textToast(
            string(coreRes.string.label_info_pending_tips),
            level = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        userInfo = UserManager.getInstance().user!!
        initFirstDateIdea(false)
    }

    /**
     * The businessStory type goes to the business editor; every other type goes to the general
     * more-info editor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMoreInfoEvent(event: UpdateMoreInfoStoryEvent) {
        ToastUtils.textToast(
            string(coreRes.string.label_info_pending_tips),
            level = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        userInfo = UserManager.getInstance().user!!
        if (event.type == "businessStory") {
            moreInfoBusinessEditor?.update()
        } else {
            moreInfoEditor?.update()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSpecificQuestionEvent(event: UpdateSpecificQuestionEvent) {
        userInfo = UserManager.getInstance().user!!
        specificQuestionsEditor?.update()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateVolunteerWork(event: VolunteerWorkEvent) {
        userInfo = UserManager.getInstance().user!!
        volunteerEditor?.update()
    }

    /**
     * Updates the help-center editor without reloading the user first; the safe call does nothing
     * when has_help_center was off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateHelpCenter(event: UpdateHelpCenterEvent) {
        helpCenterEditor?.update()
    }




    /**
     * This overload handles friendly-joke updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateHelpCenter(event: UpdateFriendlyJokeEvent) {
        userInfo = UserManager.instance.user!!
        jokesEditor?.update()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateExperienceEvent(event: UpdateExperienceEvent) {
        experienceEditor?.updateContent(event.content)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateFavoriteThing(event: UpdateFavoriteThingEvent) {
        getEditor(FavoriteThingEditor::class.java)?.update()
    }

    /**
     * A blank goal leaves the previous text shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMyWish(event: UpdateWishEvent) {
        userInfo = UserManager.instance.user!!
        if (userInfo.wishGoal != null && userInfo.wishGoal!!.content.trim().isNotEmpty()) {
            tvAboutMyGoalContent.setOriginalText(replaceBlankLeaveOne(userInfo.wishGoal!!.content, "\n"))
        }
    }

    /**
     * Whenever the screen leaves the foreground, music stops and pending school and occupation
     * input is saved.
     */
    override fun onPause() {
        super.onPause()
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        schoolEditor?.saveSchool()
        occupationEditor?.saveOccupation()
    }

    /**
     * Releases the shared music player and disposes the helpers that hold views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        MusicPlayerHelper.instance.release()
        profileViewUpdateHelper?.dispose()
        profileScrollHelper?.dispose()
        profileScoreScrollHelper?.dispose()
    }

    /**
     * Unregisters from EventBus and clears the editors held by attachEditor only when the fragment
     * itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
        clearAllEditor()
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for REQUEST_CODE_INS is handled; any other result or a null
        // Intent leaves the Ins section unchanged.
        if (requestCode == REQUEST_CODE_INS && resultCode == Activity.RESULT_OK) {
            data?.let {
                val insData = data.getSerializableExtra("data")
                Log.d("edit_profile", "onActivityResult => data: $insData")
                insData?.let {
                    insData as InsPhotoInfoEntity
                    val insPhotos = arrayListOf<PhotoEntity>()
                    // A single post adds its own media_url; a carousel post adds the URL of each
                    // child instead of the parent's.
                    insData.data.forEach {
                        if (it.children.data.isEmpty()) {
                            val photo = PhotoEntity()
                            photo.url = it.media_url
                            insPhotos.add(photo)
                        } else {
                            it.children.data.forEach {
                                val photo = PhotoEntity()
                                photo.url = it.media_url
                                insPhotos.add(photo)
                            }
                        }
                    }
                    val photoList = insPhotos.map {
                        GalleryModel().apply {
                            path = it.url
                        }
                    }
                    // Type 4 with platform "ins" hands the URLs to UploadPhotoService. The same
                    // list is then cached and shown at once.
                    val intent = Intent(requireContext(), UploadPhotoService::class.java).apply {
                        putExtra("photoList", Gson().toJson(photoList))
                        putExtra("type", 4)
                        putExtra("open_from", "EditProfile")
                        putExtra("PHOTO_FROM_PLATFROM", "ins")
                    }
                    requireContext().startService(intent)
                    CacheManager.instance.put(
                        "CACHE_KEY_INS_PHOTOS",
                        insPhotos as Serializable,
                        432000
                    )
                    layoutConnectIns.visible(false)
                    layoutInsPhotos.visible(true)
                    setInsPhotos(insPhotos)
                }
            }
        }
    }

    /**
     * Forwards the new comment count for a photo; dealCommentPhoto checks that it belongs to this
     * user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSpotifyMusicChangeEvent(event: SpotifyMusicChangeEvent) {
        getEditor(SpotifyMusicEditor::class.java)?.update()
    }

    /**
     * Ignores events for other users. Matching photos in the private and public lists get their
     * commentCnt updated in place, without notifying the adapter. The luxury and pet lists are not
     * searched.
     */
    private fun dealCommentPhoto(attachId: String?, userId: String?, photoCommentCnt: Int) {
        if (userId != UserManager.instance.user?.userId) {
            return
        }
        for (item in privatePhotoList) {
            if (item.attachId == attachId) {
                item.commentCnt = photoCommentCnt
            }
        }

        for (item in publicPhotoList) {
            if (item.attachId == attachId) {
                item.commentCnt = photoCommentCnt
            }
        }
    }

    /**
     * Searches the public photos first; a match in the private album also turns off useCache. A
     * photo found in neither album is ignored.
     */
    private fun updatePhotoData(photo: PhotoEntity) {
        val photoId = photo.attachId
        val photoIndex = userInfo.photos.indexOfFirst {
            it.attachId == photoId
        }
        if (photoIndex != -1) {
            (userInfo.photos[photoIndex]).url = photo.url
        } else {
            val privatePhotoIndex = userInfo.privateAlbum.indexOfFirst {
                it.attachId == photoId
            }
            if (privatePhotoIndex >= 0) {
                (userInfo.privateAlbum[privatePhotoIndex]).useCache = false
                (userInfo.privateAlbum[privatePhotoIndex]).url = photo.url
            }
        }
    }

    /**
     * Sends userId as an Int, or 0 when there is no user. On success the list is stored on
     * userInfo and in the shared view model, and hobbies are redrawn. Only success is handled.
     */
    private fun requestCustomizedTags() {
        ApiService.api.getCustomizedHobby(UserManager.instance.user?.userId?.toInt() ?: 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CustomizedHobbyEntity>>(
                onSuccess = {
                    userInfo.customizedHobbyList = it.toMutableList()
                    userModel.customizedHobbyList.value = it.toMutableList()
                    initHobbies()
                },
            ))
    }

    private fun initVideoList() {
        // The add row while there is no video; else the videos, then an entry with no cover as
        // the add slot (onVideoItemClick opens the upload chooser for it).
        llAddVideo.visible(userInfo.profileVideo.isEmpty())
        rvVideo.visible(userInfo.profileVideo.isNotEmpty())
        rvVideo.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // A new adapter is created on every call, so the click listener is set again each time.
        rvVideo.adapter = MyProfileVideoAdapter(R.layout.item_my_profile_video, (userInfo.profileVideo + ProfileVideoEntity()).toMutableList()).apply {
            setOnItemClickListener { adapter, view, position -> onVideoItemClick(this, this@EditProfileFragment, adapter, view, position) }
        }
        llAddVideo.click { uploadVideoDialog() }
    }


    /**
     * Pager adapter whose items are pages. Each page binds a three-column grid with its own inner
     * adapter.
     */
    inner class EditProfileInsPhotosVp2Adapter :
        BaseQuickAdapter<List<PhotoEntity>,
                BaseViewHolder>(R.layout.item_user_profile_ins_photos_child) {

        override fun convert(holder: BaseViewHolder, item: List<PhotoEntity>) {
            val rv = holder.getView<RecyclerView>(R.id.recycler)
            rv.layoutManager = GridLayoutManager(context, 3)
            val adapter = EditProfileInsPhotosRecyclerAdapter()
            // The index in the full list comes from indexOf on the tapped item, so it refers to
            // the first equal entry.
            adapter.setOnItemClickListener { _, _, position ->
                val photoList = mutableListOf<PhotoEntity>()
                photoList.addAll(insPhotos)
                // Opens the photo browser on a snapshot of all Ins photos, starting at the tapped page and item
                go("/common/photoBrowser", consumer = {
                    it.extras.putBoolean("can_edit", true)
                    it.extras.putString("photos", JsonUtil.toJson(photoList))
                    it.extras.putInt("index", photoList.indexOf(item[position]))
                    it.extras.putString("user_entity", JsonUtil.toJson(userInfo))
                    it.extras.putBoolean("show_comment", false)
                })
            }
            rv.adapter = adapter
            adapter.setList(item)
        }
    }

    /**
     * Grid cell adapter that loads each photo's URL into the cell image.
     */
    inner class EditProfileInsPhotosRecyclerAdapter :
        BaseQuickAdapter<PhotoEntity,
                BaseViewHolder>(R.layout.item_user_profile_ins_photos_child_item) {
        override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
            holder.getView<ImageView>(R.id.iv).load(item.url)
        }
    }
}
