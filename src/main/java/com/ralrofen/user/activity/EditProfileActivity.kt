/*
 * Hosts a two-page profile editor in a ViewPager2, with the edit form on page 0 and a profile
 * preview on page 1, behind a custom toolbar that holds a title, a tip and a completion score.
 * initView reads the launch extras first, so that initFragments can pass them into the edit
 * fragment's arguments. It then builds the pager and starts the score request. Page changes, the
 * right toolbar button and back navigation all update the same title views, and an
 * UpdateProfileScoreEvent reloads the score until onDestroy unregisters the activity.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2

import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ProfileScoreEntity
import com.ralrofen.common.event.BackToTopProfileEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/user/editProfile")
class EditProfileActivity : BaseActivity() {

    private val vpProfile by bind<ViewPager2>(R.id.vp_profile)
    private val ivTop by bind<RecyclerIndicatorView>(R.id.ivTop)

    private val titleEdit = string(R.string.label_edit_profile)
    private val titlePre = string(R.string.label_preview_profile)
    /**
     * Index 0 is the edit label and index 1 the preview label, matching the page order in
     * initFragments; the right button always shows the label of the page that is not current.
     */
    private val pageTitles by lazy {
        arrayOf(string(R.string.label_edit_profile), string(R.string.label_preview_profile))
    }
    /**
     * Filled only by initFragments, where index 0 is always the EditProfileFragment; the title
     * click and onActivityResult rely on that position.
     */
    private val fragments = mutableListOf<BaseFragment>()
    private lateinit var centerTitleView: TextView
    private lateinit var rightTextView: TextView
    private lateinit var centerTipView: TextView
    private lateinit var centerScoreView: TextView
    private lateinit var centerLayout: View
    /**
     * Set from the "key_tab_edit" extra in initVpFragment, with true as the default;
     * onBackBtnClick uses it to tell which page the screen opened on.
     */
    private var isEditTab = false
    private var myBasics = false
    private var myInfo = false
    private var myPersonality = false
    private var hasCustomizedTags = false
    private var isGoToMyFavoriteMusic = false

    private var allowDirectBack = false

    private val userModel: UserProfileViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.activity_edit_profile

    override fun initView() {
        EventBusHelper.register(this)
        getToolbar().let {
            it.left(com.ralrofen.common.R.drawable.icon_back).click {
                onBackBtnClick()
            }
            centerLayout = it.center(R.layout.layout_edit_profile_center_title, false)

            centerTitleView = centerLayout.findViewById(R.id.tvTitle)
            centerTipView = centerLayout.findViewById(R.id.tvTip)
            centerScoreView = centerLayout.findViewById(R.id.tvProfileScore)

            // shrink the title texts for larger user font scales
            if (UserManager.getInstance().userSetFontScale >= 1.2f) {
                centerTipView.textSize = 9f
                centerScoreView.textSize = 9f
                centerTitleView.textSize = 12f
            } else if (UserManager.getInstance().userSetFontScale >= 1.1f) {
                centerTipView.textSize = 9f
                centerScoreView.textSize = 10f
                centerTitleView.textSize = 14f
            } else {
                centerTipView.textSize = 10f
                centerScoreView.textSize = 12f
                centerTitleView.textSize = 16f
            }
            centerTitleView.click {
                // On the preview page the title differs from the edit label, so the event is
                // posted there. The edit fragment is scrolled to the top on either page.
                if (centerTitleView.text != titleEdit) {
                    EventBusHelper.post(BackToTopProfileEvent())
                }

                if (fragments[0] is EditProfileFragment) {
                    (fragments[0] as EditProfileFragment).scrollToTop()
                }
            }
            rightTextView = it.right(pageTitles[1], font = com.ralrofen.libs.R.font.mm_hind_bold).apply {
                setLetterSpacing(0f)
                // Switches to the other page and relabels the button with the page it now leads
                // back to; onPageSelected then sets the same text again through setCenterTitle.
                click {
                    if (vpProfile.currentItem == 0) {
                        vpProfile.currentItem = 1
                        text = pageTitles[0]
                    } else {
                        vpProfile.currentItem = 0
                        text = pageTitles[1]
                    }
                }
            }
        }
        allowDirectBack = this.intent.getBooleanExtra("allow_direct_back", false)
        // Must run before initVpFragment, because initFragments copies these flags into the edit
        // fragment's arguments.
        profileScoreStatus()

        initVpFragment()

        getUserProfileScore()

        // Pairs the current user's id with null; if no user is held, the id part is null too.
        userModel.userInfo.value = UserManager.getInstance().user?.userId to null
    }

    private fun getUserProfileScore() {

        val textProfileColor = color(com.ralrofen.common.R.color.text_theme)
        val textColor = color(R.color.color_profile_score)

        ApiService.getApi().getProfileScore()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<ProfileScoreEntity>(onSuccess = { result ->
                centerScoreView.visible()
                centerScoreView.buildSpannableString {
                    // a score of 101 is shown as 100
                    addText(
                        if (result.totalScore.user >= 50) {
                            if (result.totalScore.user != 101) string(
                                R.string.profile_score_complete_rate, result.totalScore.user
                            ) else string(
                                R.string.profile_score_complete_rate, 100
                            )
                        } else string(
                            R.string.profile_only_complete_rate, result.totalScore.user
                        ), false
                    ) {
                        // Scores of 90 and up, including 101, take the theme color; lower scores
                        // take the profile score color.
                        config(
                            if (result.totalScore.user >= 90) textProfileColor else textColor,
                            false,
                            false
                        )

                    }
                }
                centerScoreView.click {
                    // The click handler is set only after a successful load; on failure the score
                    // view is hidden instead.
                    go("/user/profileCompletion")
                }
            }, onError = { ex ->
                ToastUtils.textToast(ex.message)
                centerScoreView.gone()
            }))
    }

    /**
     * Each flag defaults to false when its extra is absent.
     */
    private fun profileScoreStatus() {
        myBasics = intent.getBooleanExtra("my_basics", false)
        myInfo = intent.getBooleanExtra("my_info", false)
        myPersonality = intent.getBooleanExtra("my_personality", false)
        hasCustomizedTags = intent.getBooleanExtra("customized_tags", false)
        isGoToMyFavoriteMusic = intent.getBooleanExtra("key_choose_music", false)
    }

    private fun onBackBtnClick() {
        // The first value is the page the screen opened on and the second is the other page.
        // Example: with isEditTab false the pair is 1 to 0, so back from page 0 returns to page 1,
        // and back from page 1 closes the activity.
        val targetPair = if (isEditTab) 0 to 1 else 1 to 0
        val (pageIndex, scrollIndex) = targetPair
        if (vpProfile.currentItem == scrollIndex) {
            vpProfile.currentItem = pageIndex
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        onBackBtnClick()
    }

    private fun initVpFragment() {
        // Swiping is off, so pages change only through the right button, the back handling or the
        // initial selection below.
        vpProfile.isUserInputEnabled = false
        vpProfile.bindTitle2Indicator(
            ivTop, pageTitles.toList(), initFragments(), supportFragmentManager, lifecycle,
            tabLayoutId = R.layout.manage_photo_tab_layout_title,
            normalColor = com.ralrofen.common.R.color.color_888888,
        )
        vpProfile.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                setCenterTitle(position)
            }
        })
        // Read after the page callback is registered, so selecting page 1 here also updates the
        // center title through setCenterTitle.
        isEditTab = intent.getBooleanExtra("key_tab_edit", true)
        if (!isEditTab) {
            vpProfile.currentItem = 1
            // rightTextView is already set, because the toolbar block in initView runs before this
            // method.
            rightTextView.text = pageTitles[0]
        }
    }

    private fun initFragments(): List<BaseFragment> {
        // Cleared first so that repeated calls cannot leave more than two pages in the list.
        fragments.clear()
        fragments.add(EditProfileFragment().apply {
            arguments = Bundle().apply {
                putBoolean("my_basics", myBasics)
                putBoolean("my_info", myInfo)
                putBoolean("my_personality", myPersonality)
                putBoolean("customized_tags", hasCustomizedTags)
                putBoolean("key_choose_music", isGoToMyFavoriteMusic)
            }
        })
        // The preview page is looked up by its ARouter path and cast to BaseFragment.
        fragments.add(ARouter.getInstance().build("/profile/userProfile/fragment").navigation() as BaseFragment)
        return fragments
    }

    private fun setCenterTitle(position: Int) {
        val title = if (position == 0) titleEdit else titlePre
        // The tip and score show only on the edit page. The right button stays visible on both
        // pages, so it can always switch between them.
        centerTipView.visible(position == 0)
        centerScoreView.visible(position == 0)
        centerTitleView.text = title
        // Shows the label of the opposite page, as the right button's click handler does.
        rightTextView.text = pageTitles[if (position == 0) 1 else 0]
        rightTextView.visible()
    }

    override fun onResume() {
        super.onResume()
        AnalysisHelper.logEvent("Edit_Profile_Preview")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results go only to the edit fragment at index 0; the preview fragment does not receive
        // them.
        fragments[0].onActivityResult(requestCode, resultCode, data)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch is first passed to dismissKeyBord when it is non-null, then dispatched as
        // usual.
        dismissKeyBord?.dispatchTouchEventToFragment(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Runs on the main thread, so the score view can be updated directly when the request
     * completes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileScoreEvent) {
        getUserProfileScore()
    }

    override fun onDestroy() {
        // Pairs with the registration in initView.
        EventBusHelper.unregister(this)
        MusicPlayerHelper.getInstance().release()
        super.onDestroy()
    }
}
