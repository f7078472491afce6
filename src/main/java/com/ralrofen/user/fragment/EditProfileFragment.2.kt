package com.ralrofen.user.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.view.BadgeView
import com.ralrofen.common.view.MyCareerStoriesCardView
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.CropStateEditor
import com.ralrofen.user.fragment.editor.ExperienceEditor
import com.ralrofen.user.fragment.utils.ProfileScoreScrollHelper
import com.ralrofen.user.fragment.utils.ProfileScrollHelper
import com.ralrofen.user.infoStuff.StuffDataViewModel

/**
 * Profile editing screen. Views are looked up lazily by id, and the current user is copied into
 * userInfo when the view is set up.
 */
class EditProfileFragment : BaseFragment() {

    /**
     * A lazy lookup runs once, on first access, and the result is kept for the life of this
     * fragment instance.
     */
    internal val pcSchool by lazy { findViewById<ProfileChooseItemView>(R.id.pcSchool) }
    internal val pcOccupation by lazy { findViewById<ProfileChooseItemView>(R.id.pcOccupation) }

    internal val pcLanguages by lazy { findViewById<ProfileChooseItemView>(R.id.pcLanguages) }
    internal val pcPoliticalBeliefs by lazy { findViewById<ProfileChooseItemView>(R.id.pcPoliticalBeliefs) }
    internal val pcReligion by lazy { findViewById<ProfileChooseItemView>(R.id.pcReligion) }


    internal val pcSmoking by lazy { findViewById<ProfileChooseItemView>(R.id.pcSmoking) }

    internal val pcDrinking by lazy { findViewById<ProfileChooseItemView>(R.id.pcDrinking) }
    internal val pcHaveChildren by lazy { findViewById<ProfileChooseItemView>(R.id.pcHaveChildren) }
    internal val pcWantChildren by lazy { findViewById<ProfileChooseItemView>(R.id.pcWantChildren) }
    internal val pcHavePets by lazy { findViewById<ProfileChooseItemView>(R.id.pcHavePets) }

    private val layoutBusiness by lazy { findViewById<View>(R.id.layoutBusinessData) }

    private val layoutBodyShape by lazy { findViewById<View>(R.id.layoutBodyShape) }

    private val layoutQuote by lazy { findViewById<View>(R.id.layoutQuote) }

    private val layoutExperience by lazy { findViewById<View>(R.id.layoutExperience) }
    private val groupVerified by lazy { findViewById<Group>(R.id.groupVerified) }

    /**
     * Assigned only in initView when a current user exists, and refreshed in onResume. Reading it
     * before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var userInfo: UserEntity

    private val tvAboutMyMatchContent by lazy { findViewById<ExpandableTextView>(R.id.tvAboutMyMatchContent) }
    private val tvAboutMyGoalContent by lazy { findViewById<ExpandableTextView>(R.id.tvAboutMyGoalContent) }

    private val tvAddHobbies by lazy { findViewById<TextView>(R.id.tvAddHobbies) }
    private val flowlayoutHobbies by lazy { findViewById<FlowLayout>(R.id.flowlayoutHobbies) }
    private val ivHobbiesEdit by lazy { findViewById<ImageView>(R.id.ivHobbiesEdit) }
    internal val layoutHobbies by lazy { findViewById<View>(R.id.layoutHobbies) }

    private val tvHobbiesHint by lazy { findViewById<TextView>(R.id.tvHobbiesHint) }

    private val tvAddMusic by lazy { findViewById<TextView>(R.id.tvAddMusic) }
    private val ivMusicEdit by lazy { findViewById<ImageView>(R.id.ivMusicEdit) }
    private val layoutMusic by lazy { findViewById<View>(R.id.layoutMusic) }

    private val tvMusicHint by lazy { findViewById<TextView>(R.id.tvMusicHint) }
    private val musicFlowLayout by lazy { findViewById<FlowLayout>(R.id.musicFlowLayout) }

    private val pcMusic by lazy { findViewById<ProfileChooseItemView>(R.id.pcMusic) }

    private val layoutQuestion by lazy { findViewById<View>(R.id.layoutQuestion) }
    private val ivQuestionEdit by lazy { findViewById<View>(R.id.ivQuestionEdit) }
    private val tvAnswer by lazy { findViewById<View>(R.id.tvAnswer) }
    private val tvVerifyTitle by lazy { findViewById<TextView>(R.id.tvVerifyTitle) }
    private val clVerifyPhoto by lazy { findViewById<ConstraintLayout>(R.id.clVerifyPhoto) }
    private val ivVerifyArrow by lazy { findViewById<ImageView>(R.id.ivVerifyArrow) }
    private val ivVerified by lazy { findViewById<ImageView>(R.id.ivVerified) }
    private val tvVerifyPending by lazy { findViewById<TextView>(R.id.tvVerifyPending) }

    private val tvIdeaHint by lazy { findViewById<TextView>(R.id.tvIdeaHint) }

    internal val layoutHeadLine by lazy { findViewById<ConstraintLayout>(R.id.layoutHeadLine) }
    internal val layoutAboutMe by lazy { findViewById<ConstraintLayout>(R.id.layoutAboutMe) }
    internal val layoutAboutMyMatch by lazy { findViewById<ConstraintLayout>(R.id.layoutAboutMyMatch) }
    private val layoutFirstIdeas by lazy { findViewById<ConstraintLayout>(R.id.layoutFirstIdeas) }

    private val rvFirstDatePhotos by lazy { findViewById<RecyclerView>(R.id.rvFirstDatePhotos) }

    private val tvIdeaCategory by lazy { findViewById<TextView>(R.id.tvIdeaCategory) }
    private val tvIdeaContent by lazy { findViewById<ExpandableTextView>(R.id.tvIdeaContent) }
    private val tvIdeaLocation by lazy { findViewById<TextView>(R.id.tvIdeaLocation) }

    private val tvFunQuestionAnsweredCount by lazy { findViewById<TextView>(R.id.tvFunQuestionAnsweredCount) }
    private val tvNeedAnswerQuestion by lazy { findViewById<TextView>(R.id.tvNeedAnswerQuestion) }

    private val tvMyPreference by lazy { findViewById<TextView>(R.id.tvMyPreference) }
    internal val layoutConnectIns by lazy { findViewById<ViewGroup>(R.id.layoutConnectIns) }
    internal val layoutInsPhotos by lazy { findViewById<ViewGroup>(R.id.layoutInsPhotos) }

    private val insVp2 by lazy { findViewById<ViewPager2>(R.id.insVp2) }
    private val llVp2Indicator by lazy { findViewById<LinearLayout>(R.id.llVp2Indicator) }

    private val tvCheckYourSettings by lazy { findViewById<TextView>(R.id.tvCheckYourSettings) }
    private val ivVerifiedPhoto by lazy { findViewById<TextView>(R.id.ivVerifiedPhoto) }


    private val rvVideo by lazy { findViewById<RecyclerView>(R.id.rvVideo) }
    private val llAddVideo by lazy { findViewById<LinearLayout>(R.id.llAddVideo) }

    private val tvAddPhoto by lazy { findViewById<TextView>(R.id.tvAddPhoto) }
    private val svRoot by lazy { findViewById<ScrollView>(R.id.svRoot) }
    private var profileScrollHelper: ProfileScrollHelper? = null
    private var profileScoreScrollHelper: ProfileScoreScrollHelper? = null
    private var experienceEditor: ExperienceEditor? = null

    private val careerStoriesView by lazy { findViewById<MyCareerStoriesCardView>(R.id.careerStoriesView) }

    /**
     * Scoped to the host activity, so other fragments of the same activity get this same instance.
     * The first access needs the fragment to be attached.
     */
    private val stuffDataViewModel by lazy {
        ViewModelProvider(requireActivity())[StuffDataViewModel::class.java]
    }

    private val tvFlowMore by lazy { findViewById<TextView>(R.id.tvFlowMore) }
    private val tvFloeMoreMusic by lazy { findViewById<TextView>(R.id.tvFloeMoreMusic) }

    internal val layoutZodiacSign by lazy { findViewById<View>(R.id.layoutZodiacSign) }
    internal val layoutRelationShipStates by lazy { findViewById<View>(R.id.layoutRelationShipStates) }

    private val badgePrivateAlbum by lazy { findViewById<BadgeView>(R.id.badgePrivateAlbum) }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_edit_profile
    }

    /**
     * Activity-scoped like stuffDataViewModel, and under the same rule about first access.
     */
    private val userModel by lazy { ViewModelProvider(requireActivity())[UserProfileViewModel::class.java] }

    /**
     * The order matters: userInfo is set before any of the init steps run.
     */
    override fun initView(root: View) {
        // With no current user, none of the setup below runs. Any helper this method would create
        // stays null.
        UserManager.getInstance().user
            ?: return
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
        // A new CropStateEditor is created and attached on every initView call.
        CropStateEditor(this).attach()
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("Edit_Profile_Page_View")
        initProfileScrollBackground()
    }

    /**
     * Picks up the latest user object on each return to this screen. If there is no user now, the
     * previous value is kept.
     */
    override fun onResume() {
        super.onResume()
        // A null user leaves userInfo unchanged. It may still be uninitialized if initView
        // returned early.
        UserManager.getInstance().user?.let {
            userInfo = it
        }
    }

    /**
     * The editor and the scroll helpers are nullable. Until they are assigned, the safe calls
     * below do nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "choose_condition" extra defaults to false, so the jump happens only when the
        // launching intent sets it to true.
        if (requireActivity().intent.getBooleanExtra("choose_condition", false)) {
            experienceEditor?.jumpEditLearnedExperience()
        }

        // Both helpers are started only after the view has been created.
        profileScrollHelper?.start()
        profileScoreScrollHelper?.start()
    }


}
