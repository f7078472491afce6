/*
 * Shows the privacy settings screen as three switch lists (profile visibility, like-based
 * visibility and activity visibility) plus an optional pattern-lock section, and saves each switch
 * to the server as soon as it is toggled. Each list is rebuilt by its own set...Data method from
 * the cached user in UserManager. A toggle first passes a gold gate and, for some rows, a
 * confirmation dialog. changeHide then sends the key and value, and updateProfilePrivacy or
 * updateActivityPrivacy either writes the result into the cached user or rebuilds the list to undo
 * the toggle. EventBus registration starts in initView and ends in onDestroyView, and the gold
 * flag is refreshed on resume and on payment or expiry events.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Dialog
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.BackToTopSettingEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.event.UpdateBoostEvent
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightArrowItem
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.privacyGenderToPlural
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.PrivacyItemAdapter
import com.ralrofen.setting.dialog.ConfirmPasswordDialog
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered under this route path so it can be opened by path. The title bar has no done action
 * because every switch is saved when it is changed.
 */
@Route(path = "/setting/setting_privacy")
class PrivacyFragment : BaseSettingFragment() {

    private val profileRecycler: RecyclerView by bind(R.id.profile_recycler)
    private val activityRecycler: RecyclerView by bind(R.id.activity_recycler)
    private val likeRecycler: RecyclerView by bind(R.id.likeRecycler)
    private val tvSetLockTitle: TextView by bind(R.id.tvSetLockTitle)
    private val rcPatternLock: RightCheckItem by bind(R.id.rcPatternLock)
    private val raChangePattern: RightArrowItem by bind(R.id.raChangePattern)
    private val split: View by bind(R.id.split)
    private val note: TextView by bind<TextView>(R.id.tvNote)
    private val reset: TextView by bind<TextView>(R.id.reset)
    private val nsvRoot: NestedScrollView by bind<NestedScrollView>(R.id.nsv_root)
    /**
     * Cached gold status, read in onResume and refreshUserState. The click listeners use it to
     * send non-gold users to the upgrade flow instead of saving.
     */
    private var isGold = false
    /**
     * Created in initView from the host activity. initPatternLock reads it on each resume, so
     * initView must have run first.
     */
    private lateinit var mLockPatternUtils: LockPatternUtils
    private val hideState: Boolean
        get() {
            val user = UserManager.getInstance().user
            return (user != null && user.isMyProfileHidden)
                    || (user != null && user.anonymous())
                    || (user != null && user.hideOnline())
                    || (user != null && user.hideCurrentLocation())
        }
    /**
     * Sum of the yesValue bits of the gender rows shown in multi-gender mode, rebuilt by
     * setProfileData. When a new selection reaches this sum, the user is offered hide-from-all
     * instead. It stays 0 when multi-gender is off or the gender limit is 0.
     */
    private var allGenderValue = 0L
    /**
     * One adapter per list, each created on first use.
     */
    private val profileItemAdapter by lazy { PrivacyItemAdapter() }
    private val activityItemAdapter by lazy { PrivacyItemAdapter() }
    private val likeItemAdapter by lazy { PrivacyItemAdapter() }

    override fun getTitle(): String = string(CommonR.string.setting_title_privacy_visibility)

    override fun getDone(): String = ""

    override fun getLayoutResId(): Int = R.layout.frg_setting_privacy

    /**
     * Re-reads gold status and the pattern-lock state each time the screen comes back, for example
     * after the upgrade flow or the pattern setup screen opened from here.
     */
    override fun onResume() {
        super.onResume()
        isGold = (UserManager.getInstance().user?.isGold == true)
        profileItemAdapter.updateIsGold(isGold)
        activityItemAdapter.updateIsGold(isGold)
        initPatternLock()
    }

    /**
     * Asks the server for the current user's profile each time the screen stops.
     * requestProfileInfo returns without a request when no user is cached.
     */
    override fun onStop() {
        super.onStop()
        requestProfileInfo()
    }

    /**
     * Pairs with the register call in initView, so the fragment stops receiving events once its
     * views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }

    override fun clickBarDone() = Unit

    /**
     * Wires the three lists and their click handlers, fills each list from the cached user, and
     * sets up the note text and the reset action. Each list gets its adapter before the set...Data
     * calls push rows into it.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        mLockPatternUtils = LockPatternUtils(activity)
        setResetColor()
        profileRecycler.layoutManager = LinearLayoutManager(requireContext())
        profileRecycler.adapter = profileItemAdapter
        activityRecycler.layoutManager = LinearLayoutManager(requireContext())
        activityRecycler.adapter = activityItemAdapter
        likeRecycler.layoutManager = LinearLayoutManager(requireContext())
        likeRecycler.adapter = likeItemAdapter
        // Profile list toggle. The gold gate runs first, then the row is flipped and a value is
        // worked out. Hide-from-all, gender hides, and hide-except-liked during a boost go through
        // showHideAction before changeHide saves them.
        profileItemAdapter.setCheckClickListener { _, positionIndex, itemChecked ->
            LogUtils.d("itemChecked:${itemChecked.isChecked}")
            //gold用户才点击的事件
            if (itemChecked.goldAction && !isGold && !itemChecked.isChecked) {
                goUpgrade(hideType = itemChecked.hideType ?: "HIDE_FROM_ALL")
                profileItemAdapter.notifyItemChanged(positionIndex)
                return@setCheckClickListener
            }
            // After the toggle, isChecked is the requested state. The value sent is yesValue to
            // turn on and 0 to turn off; a multi-gender row turned off sends the stored mask
            // without its bit.
            profileItemAdapter.setChecked(positionIndex)
            // Example for a multi-gender row being turned off: a stored mask of 3 with yesValue 2
            // gives 3 and not 2 = 1, so only the other gender stays hidden.
            val value = if (itemChecked.isChecked) itemChecked.yesValue
            else if (itemChecked.requestKey == "hidden_gender" && boolean(CommonR.bool.hidden_multi_gender))
                (UserManager.getInstance().user?.hiddenFromGender ?: 0).toLong() and itemChecked.yesValue.inv()
            else 0L
            // Confirmation is asked only when turning on: always for hidden_all and hidden_gender,
            // and for hidden_except_liked only while a boost runs. Without a boost, showHideAction
            // still answers true at once for hidden_gender.
            if (itemChecked.isChecked && (itemChecked.requestKey == "hidden_all"
                        || itemChecked.requestKey == "hidden_gender"
                        || (itemChecked.requestKey == "hidden_except_liked" && BoostManager.getInstance().isBoosting))
            ) {
                showHideAction(requestKey = itemChecked.requestKey) {
                    // Declining rebuilds the profile list from the cached user, which puts the
                    // flipped switch back.
                    if (it) {
                        // 存在多个性别的选择
                        if (itemChecked.requestKey == "hidden_gender" && boolean(CommonR.bool.hidden_multi_gender)) {
                            // Adds the new bit to the stored mask; with no cached user the value
                            // is 0. For example, stored 1 plus yesValue 2 gives 3. If 3 equals
                            // allGenderValue, every shown gender would be hidden, so
                            // noticeHiddenAll offers hide-from-all instead of saving the mask.
                            var selectValue =
                                UserManager.getInstance().user?.hiddenFromGender?.plus(value) ?: 0L
                            // 如果额外选择了后，就是object的all，直接改为all选项
                            if (selectValue == allGenderValue) {
                                noticeHiddenAll()
                            } else {
                                changeHide(itemChecked.requestKey, selectValue) { success ->
                                    updateProfilePrivacy(itemChecked.requestKey, selectValue, success)
                                }
                            }
                        } else {
                            changeHide(itemChecked.requestKey, value) { success ->
                                updateProfilePrivacy(itemChecked.requestKey, value, success)
                            }
                        }
                    } else setProfileData()
                }
            } else {
                // Turning a row off, or turning on a row that needs no confirmation, is saved
                // straight away.
                changeHide(itemChecked.requestKey, value) { success ->
                    updateProfilePrivacy(itemChecked.requestKey, value, success)
                }
            }
        }
        setProfileData()
        // Like list toggle with the same gold gate as the profile list. Only
        // hidden_except_same_disability turned on during a boost asks first. Results go through
        // updateProfilePrivacy because this key also writes the hidden field.
        likeItemAdapter.setCheckClickListener { _, positionIndex, itemChecked ->
            LogUtils.d("itemChecked:${itemChecked.isChecked}")
            //gold用户才点击的事件
            if (itemChecked.goldAction && !isGold && !itemChecked.isChecked) {
                goUpgrade(hideType = itemChecked.hideType ?: "HIDE_FROM_ALL")
                likeItemAdapter.notifyItemChanged(positionIndex)
                return@setCheckClickListener
            }
            likeItemAdapter.setChecked(positionIndex)
            val value = if (itemChecked.isChecked) itemChecked.yesValue else 0L
            if (itemChecked.isChecked && itemChecked.requestKey == "hidden_except_same_disability" && BoostManager.getInstance().isBoosting) {
                showHideAction(requestKey = itemChecked.requestKey) {
                    if (it) {
                        changeHide(itemChecked.requestKey, value) { success ->
                            updateProfilePrivacy(itemChecked.requestKey, value, success)
                        }
                    } else setLikeData()
                }
            } else {
                changeHide(itemChecked.requestKey, value) { success ->
                    updateProfilePrivacy(itemChecked.requestKey, value, success)
                }
            }
        }
        initNote()
        setLikeData()

        // Activity list toggle. Turning on anonymous viewing or hidden online status shows its own
        // tip dialog first. Results go through updateActivityPrivacy, which rebuilds only the
        // activity list on failure.
        activityItemAdapter.setCheckClickListener { _, positionIndex, itemChecked ->
            //gold用户才点击的事件
            if (itemChecked.goldAction && !isGold && !itemChecked.isChecked) {
                goUpgrade(hideType = itemChecked.hideType ?: "HIDE_FROM_ALL")
                activityItemAdapter.notifyItemChanged(positionIndex)
                return@setCheckClickListener
            }
            activityItemAdapter.setChecked(positionIndex)
            val value = if (itemChecked.isChecked) itemChecked.yesValue else 0L
            if (itemChecked.isChecked && itemChecked.requestKey == "hidden_view") {
                showHideAnonymousTip {
                    if (it) {
                        changeHide(itemChecked.requestKey, value) { success ->
                            updateActivityPrivacy(itemChecked.requestKey, value, success)
                        }
                    } else setActivityData()
                }
            } else if (itemChecked.isChecked && itemChecked.requestKey == "hidden_online") {
                showHideOnlineTip {
                    if (it) {
                        changeHide(itemChecked.requestKey, value) { success ->
                            updateActivityPrivacy(itemChecked.requestKey, value, success)
                        }
                    } else setActivityData()
                }
            } else {
                changeHide(itemChecked.requestKey, value) { success ->
                    updateActivityPrivacy(itemChecked.requestKey, value, success)
                }
            }
        }
        setActivityData()
        // Reset does nothing unless some hide is on. It sends the reset key with 0. On success it
        // clears six hide fields on the cached user and rebuilds all three lists. The profile-hide
        // event is posted whether the request succeeds or fails.
        reset.click {
            if (hideState) {
                ApiService.getApi().setProfilePrivacy("reset", 0)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(data = {
                        UserManager.getInstance().user?.apply {
                            hiddenGender = 0
                            hiddenFromGender = 0
                            hiddenView = 0
                            hidden = 0
                            hiddenCurrentLocation = 0
                            hiddenOnline = 0
                        }
                        setProfileData()
                        setLikeData()
                        setActivityData()
                        SharedPreferenceUtil.put("key_user_hide_profile_tip_config(user_id)", 0)
                        EventBusHelper.post(ProfileHideChangeEvent())
                    }, error = {
                        EventBusHelper.post(ProfileHideChangeEvent())
                    }))
            }
        }
    }

    /**
     * Reached when a multi-gender selection would cover every shown gender. Confirming turns on
     * the hidden_all row and saves hidden_all with 1, which also clears the gender hides in
     * updateProfilePrivacy. Declining or cancelling rebuilds the list, which undoes the gender
     * switch just turned on.
     */
    private fun noticeHiddenAll() {
        buildHiddenAllDialog {
            if (it) {
                profileItemAdapter.setChecked(profileItemAdapter.data.indexOfFirst { it.requestKey == "hidden_all" })
                changeHide("hidden_all", 1) { success ->
                    updateProfilePrivacy("hidden_all", 1L, success)
                }
            } else {
                setProfileData()
            }
        }.apply {
            setOnCancelListener {
                setProfileData()
            }
        }.show()
    }

    /**
     * Uses the theme colour when hideState is true and grey otherwise. It is called after every
     * rebuild and request, so it follows the cached user.
     */
    private fun setResetColor() {
        reset.setTextColor(
            if (hideState) color(CommonR.color.text_theme)
            else color(CommonR.color.color_888888)
        )
    }

    /**
     * Picks one of two note strings by a resource flag, then sets a medium typeface on the first
     * occurrence of the word Note, spanning its four characters.
     */
    private fun initNote() {
        val noteStr = SpannableString(
            if (boolean(CommonR.bool.is_show_privacy_blocked_tip)) {
                string(CommonR.string.setting_privacy_blocked_tip_new)
            } else string(CommonR.string.setting_privacy_blocked_tip)
        )
        val indexOfStart = noteStr.indexOf("Note")
        noteStr.setSpan(
            TypefaceSpan("sans-serif-medium"),
            indexOfStart,
            indexOfStart + 4,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        note.text = noteStr
    }

    /**
     * Shows the pattern-lock section only when the app resource enables it. The switch mirrors
     * whether a pattern is saved, and the change-pattern row appears only when one exists. Because
     * this runs on every resume, coming back from pattern setup refreshes both.
     */
    private fun initPatternLock() {
        if (boolean(CommonR.bool.app_has_pattern_lock)) {
            rcPatternLock.apply {
                visible(true)
                titleView.setTextColor(color(CommonR.color.profile_text_color))
                isChecked = mLockPatternUtils.savedPatternExists()
                addCheckListener {
                    // Turning on opens pattern setup. Turning off asks for the password first,
                    // then clears the saved pattern and initPatternLock re-reads it so the switch
                    // matches it.
                    if (rcPatternLock.isChecked) {
                        go("/setting/setting_lock_pattern")
                    } else {
                        showClearPatternDialog(string(CommonR.string.btn_clear_pattern)) {
                            mLockPatternUtils.clearLock()
                            initPatternLock()
                        }
                    }
                }
                // A tap anywhere on the row is forwarded to the switch, so it goes through the
                // same check listener.
                click {
                    rcPatternLock.checkView.performClick()
                }
            }
            // Changing the pattern also needs the password first, then opens the pattern chooser.
            raChangePattern.run {
                visible(mLockPatternUtils.savedPatternExists())
                click {
                    showClearPatternDialog(string(CommonR.string.label_change_pattern)) {
                        go("/setting/choose_pattern_lock")
                    }
                }
            }
            tvSetLockTitle.visible()
            split.visible()
        } else {
            raChangePattern.visible(false)
            rcPatternLock.visible(false)
            tvSetLockTitle.visible(false)
            split.visible(false)
        }
    }

    /**
     * Shows the password dialog and sends the entered password to confirmPassword. Only a
     * successful reply runs confirmSuccess; an error shows its message as a toast. Does nothing
     * when the fragment has no activity.
     */
    private fun showClearPatternDialog(
        title: String,
        confirmSuccess: (() -> Unit)? = null
    ) {
        activity?.let {
            // Inside this lambda, it is the typed password, not the activity from the outer let.
            ConfirmPasswordDialog(it, {
                ApiService.getApi()
                    .confirmPassword(it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(this, {
                            confirmSuccess?.invoke()
                        }, {
                            ToastUtils.textToast(it.message)
                        })
                    )
            }, title, string(CommonR.string.label_confirm), string(LibsR.string.label_CANCEL),
                ::initPatternLock).show()
        }
    }

    /**
     * Reports the choice through onResult: true for the hide button, false for cancel.
     */
    private fun showHideAnonymousTip(onResult: (hide: Boolean) -> Unit) {
        CustomAlertDialog(
            requireContext(),
            message = string(CommonR.string.label_hide_anonymous_view_tip_title),
            content = string(CommonR.string.label_hide_anonymous_view_tip_content),
            cancelBtn = string(CommonR.string.label_cancel),
            okBtn = string(CommonR.string.label_hide),
            contentCenter = false,
            contentGravity = Gravity.START or Gravity.CENTER_VERTICAL,
            onConfirmClick = {
                onResult(true)
            },
            onCancelClick = {
                onResult(false)
            }
        ).show()
    }

    /**
     * Same shape as showHideAnonymousTip, with the online-status texts.
     */
    private fun showHideOnlineTip(onResult: (hide: Boolean) -> Unit) {
        CustomAlertDialog(
            requireContext(),
            message = string(CommonR.string.hide_online_tip_title),
            content = string(CommonR.string.hide_online_tip_content),
            cancelBtn = string(CommonR.string.label_cancel),
            okBtn = string(CommonR.string.label_hide),
            contentCenter = false,
            contentGravity = Gravity.START or Gravity.CENTER_VERTICAL,
            onConfirmClick = {
                onResult(true)
            },
            onCancelClick = {
                onResult(false)
            }
        ).show()
    }

    /**
     * Rebuilds the profile list from the cached user and resource flags. When genders are merged,
     * gender rows come from typeBiPrivacyGender, and the one chosen gender is held in
     * hiddenGender. Otherwise they come from typeGender, either as bits of the hiddenFromGender
     * mask in multi-gender mode or as a single hiddenGender value.
     */
    private fun setProfileData() {
        val user = UserManager.getInstance().user
        val stringArray = resources.getStringArray(CommonR.array.profile_privacy_array)
        val genders = mutableListOf<PrivacyItemAdapter.PrivacyItem>()
        // Reset before the gender loop so repeated rebuilds do not add the bits twice.
        allGenderValue = 0L
        if (boolean(CommonR.bool.app_privacy_gender_merge)) {
            TypeConfig.getInstance().typeBiPrivacyGender.data.forEach {
                genders.add(
                    PrivacyItemAdapter.PrivacyItem(
                        requestKey = "hidden_gender",
                        yesValue = it.key,
                        title = string(
                            CommonR.string.setting_privacy_hide_me_from_s, it.value.privacyGenderToPlural()
                                .lowercase()
                        ),
                        isChecked = user?.hiddenGender == it.key.toInt(),
                        disable = 0,
                        hideType = when {
                            TypeConfig.getInstance().isMale(it.key.toInt()) -> "Hide_From_Man"
                            TypeConfig.getInstance().isFemale(it.key.toInt()) -> "Hide_From_Woman"
                            else -> "Hide_From_Gender"
                        }
                    )
                )
            }

        } else {
            val multi = boolean(CommonR.bool.hidden_multi_gender)
            TypeConfig.getInstance().typeGender.data.forEach {
                val tmpItem = PrivacyItemAdapter.PrivacyItem(
                    requestKey = "hidden_gender",
                    yesValue = it.key,
                    title = string(
                        CommonR.string.setting_privacy_hide_me_from_s, it.value.privacyGenderToPlural()
                            .lowercase()
                    ),
                    disable = if (multi) 3 else 0,
                    isChecked = if (multi) {
                        // In multi-gender mode a row is on when its key bit is set in the mask.
                        // For example, mask 5 and key 4 give 4, which is not 0.
                        user?.hiddenFromGender?.and(it.key.toInt()) != 0
                    } else user?.hiddenGender == it.key.toInt(),
                    hideType = when {
                        TypeConfig.getInstance().isMale(it.key.toInt()) -> "Hide_From_Man"
                        TypeConfig.getInstance().isFemale(it.key.toInt()) -> "Hide_From_Woman"
                        else -> "Hide_From_Gender"
                    }
                )
                // 性别展示上限 大于0
                if (int(CommonR.integer.hide_gender_limit_key) > 0) {
                    // 在限制之内的 添加展示
                    if (it.key <= int(CommonR.integer.hide_gender_limit_key)) {
                        genders.add(tmpItem)
                        if (multi) {
                            allGenderValue += tmpItem.yesValue
                        }
                    }
                } else {  // 性别上限为0  展示所有
                    // With no limit every gender is shown, but none is added to allGenderValue.
                    genders.add(tmpItem)
                }
            }
        }
        // Base order is current location, the Premium header, hidden_all, then the two
        // hide-except-liked rows. Those two share a request key and differ only by yesValue 3 and
        // 4.
        profileItemAdapter.setList(arrayListOf(
            *arrayOf(
                PrivacyItemAdapter.PrivacyItem(
                    requestKey = "hidden_current_location",
                    yesValue = 1,
                    title = stringArray[0],
                    desc = string(R.string.enable_current_travel_location_tip),
                    goldAction = false,
                    isChecked = user?.hideCurrentLocation() ?: false,
                    disable = -2,
                    hideType = "Hide_Online_Status"
                ),
                // 不可点击
                PrivacyItemAdapter.PrivacyItem(
                    requestKey = "",
                    yesValue = 1,
                    title = string(CommonR.string.label_Premium),
                    disable = -1
                ),
                // gold
                PrivacyItemAdapter.PrivacyItem(
                    requestKey = "hidden_all",
                    yesValue = 1,
                    title = stringArray[1],
                    desc = string(R.string.hide_from_all_member_tip),
                    goldAction = !boolean(CommonR.bool.hide_from_all_is_free),
                    isChecked = user?.hideAll() ?: false,
                    disable = 0,
                    hideType = "HIDE_FROM_ALL"
                ),
                // 这一项要在中间插入数据
                PrivacyItemAdapter.PrivacyItem(
                    requestKey = "hidden_except_liked",
                    yesValue = 3,
                    title = stringArray[2],
                    isChecked = user?.isShowLikeOnly == true,
                    disable = 0,
                    hideType = "type_hidden_except_liked",
                ),
                PrivacyItemAdapter.PrivacyItem(
                    requestKey = "hidden_except_liked",
                    yesValue = 4,
                    title = stringArray[3],
                    isChecked = user?.isShowLikeAndPremium == true,
                    disable = 0,
                    hideType = "type_hidden_except_liked_and_premium",
                ),
            )
        ).apply {
            // Gender rows go in at index 3, right after hidden_all; for example, two genders put
            // the liked rows at 5 and 6. The optional open-profile row is added at 0 afterwards,
            // shifting every row down by one.
            addAll(3, genders)
            if (boolean(CommonR.bool.has_open_global_profile)) {
                add(
                    0, PrivacyItemAdapter.PrivacyItem(
                        requestKey = "is_open_profile",
                        yesValue = 1,
                        title = string(R.string.label_is_hidden_open_profile_title),
                        desc = string(R.string.label_is_hidden_open_profile_content),
                        goldAction = false,
                        disable = -2,
                        isChecked = user?.isOpenGlobalProfile == true,
                        hideType = "HIDE_IS_OPEN_GLOBAL_PROFILE"
                    )
                )
            }
        })
        setResetColor()
    }

    /**
     * Builds the like list, which holds the same-disability row only when need_living_with is set
     * and is empty otherwise. Its title is the fifth entry of the profile privacy array.
     */
    private fun setLikeData() {
        val user = UserManager.getInstance().user
        val stringArray = resources.getStringArray(CommonR.array.profile_privacy_array)
        val likeDatas = mutableListOf<PrivacyItemAdapter.PrivacyItem>()
        if (boolean(CommonR.bool.need_living_with)) {
            likeDatas.add(
                PrivacyItemAdapter.PrivacyItem(
                    requestKey = "hidden_except_same_disability",
                    yesValue = 5L,
                    title = stringArray[4],
                    isChecked = user?.isShowSameSTD == true,
                    disable = 0,
                    hideType = "type_hidden_same_std",
                )
            )
        }
        likeItemAdapter.setList(likeDatas)
        setResetColor()
    }

    /**
     * Builds the two activity rows. hidden_online takes the third array entry, so the second entry
     * is not shown here.
     */
    private fun setActivityData() {
        val user = UserManager.getInstance().user
        val stringArray = resources.getStringArray(CommonR.array.activity_privacy_array)
        activityItemAdapter.setList(
            arrayListOf(
                *arrayOf(
                    PrivacyItemAdapter.PrivacyItem(
                        requestKey = "hidden_view",
                        yesValue = 1,
                        title = stringArray[0],
                        desc = string(CommonR.string.setting_privacy_browse_profile_tips),
                        isChecked = user?.anonymous() ?: false,
                        disable = 2,
                        hideType = "anonymous_view"
                    ),
                    PrivacyItemAdapter.PrivacyItem(
                        requestKey = "hidden_online",
                        yesValue = 1,
                        title = stringArray[2],
                        isChecked = user?.hideOnline() ?: false,
                        disable = 2,
                        hideType = "Hide_Online_Status"
                    ),
                )
            )
        )
        setResetColor()
    }

    /**
     * On success, applies the saved change to the cached user so later rebuilds match the server.
     * On failure, rebuilds the profile and like lists from the unchanged cache, which undoes the
     * flipped switch.
     */
    fun updateProfilePrivacy(
        requestKey: String,
        yesValue: Long,
        success: Boolean
    ) {
        if (success) {
            when (requestKey) {
                "is_open_profile" -> {
                    UserManager.getInstance().user?.openProfile = yesValue.toInt()
                    setProfileData()
                    setLikeData()
                }
                "hidden_current_location" -> {
                    UserManager.getInstance().user?.hiddenCurrentLocation = yesValue.toInt()
                }
                "hidden_except_liked", "hidden_all" -> {
                    // hidden_all and both hide-except-liked rows write the same hidden field, so
                    // turning one on replaces the other. Any nonzero value also clears both gender
                    // hides, and the lists are rebuilt to show this.
                    UserManager.getInstance().user?.hidden = yesValue.toInt()
                    if (yesValue != 0L) {
                        UserManager.getInstance().user?.hiddenGender = 0
                        UserManager.getInstance().user?.hiddenFromGender = 0
                    }
                    setProfileData()
                    setLikeData()
                }
                "hidden_except_same_disability" -> {
                    // The same-disability row also writes hidden, with 5, so it displaces the
                    // other hidden values.
                    UserManager.getInstance().user?.hidden = yesValue.toInt()
                    setProfileData()
                    setLikeData()
                }
                "hidden_gender" -> {
                    if (boolean(CommonR.bool.hidden_multi_gender)) {
                        UserManager.getInstance().user?.hiddenFromGender = yesValue.toInt()
                    } else {
                        UserManager.getInstance().user?.hiddenGender = yesValue.toInt()
                    }
                    // A gender hide turns off hide-from-all only when hidden is exactly 1; the
                    // hide-except-liked values 3 and 4 are kept. This branch does not rebuild the
                    // lists.
                    if (yesValue != 0L && UserManager.getInstance().user?.hidden == 1) {
                        UserManager.getInstance().user?.hidden = 0
                    }
                }
            }
            // Turning any hide on while boosting cancels all boosts and notifies other screens
            // through UpdateBoostEvent.
            if (BoostManager.getInstance().isBoosting && yesValue != 0L) {
                BoostManager.getInstance().cancelAll()
                EventBusHelper.post(UpdateBoostEvent())
            }
        } else {
            setProfileData()
            setLikeData()
        }
        setResetColor()
    }

    /**
     * Activity counterpart of updateProfilePrivacy. It writes the matching cached field on success
     * and rebuilds only the activity list on failure.
     */
    fun updateActivityPrivacy(
        requestKey: String,
        yesValue: Long,
        success: Boolean
    ) {
        if (success) {
            when (requestKey) {
                "hidden_view" -> {
                    UserManager.getInstance().user?.hiddenView = yesValue.toInt()
                }
                "hidden_online" -> {
                    UserManager.getInstance().user?.hiddenOnline = yesValue.toInt()
                }
                "hidden_current_location" -> {
                    UserManager.getInstance().user?.hiddenCurrentLocation = yesValue.toInt()
                }
            }
        } else {
            setActivityData()
        }
        setResetColor()
    }

    /**
     * Decides what confirmation a turn-on needs. During a boost, a boost warning is shown for any
     * key. Otherwise hidden_all shows the hide-all dialog, where cancelling counts as false, and
     * any other key answers true at once.
     */
    private fun showHideAction(
        requestKey: String,
        onResult: (hide: Boolean) -> Unit
    ) {
        if (BoostManager.getInstance().isBoosting) {
            CustomAlertDialog(
                requireContext(),
                message = string(CommonR.string.boosting_hide_profile_dialog_title),
                content = string(CommonR.string.boosting_hide_profile_dialog_message),
                cancelBtn = string(CommonR.string.label_cancel),
                okBtn = string(CommonR.string.boosting_hide_profile),
                contentCenter = false,
                onConfirmClick = {
                    onResult(true)
                },
                onCancelClick = {
                    onResult(false)
                }
            ).show()
        } else if (requestKey == "hidden_all") {
            buildHiddenAllDialog(onResult).apply {
                setOnCancelListener {
                    onResult(false)
                }
            }.show()
        } else {
            onResult(true)
        }
    }

    /**
     * Builds the hide-all dialog without showing it, so callers can add their own cancel listener
     * first.
     */
    private fun buildHiddenAllDialog(onResult: (hide: Boolean) -> Unit): Dialog {
        return CustomAlertDialog(
            requireContext(),
            message = string(CommonR.string.tip_hide_all_title).uppercase(),
            content = string(CommonR.string.tip_hide_all_content),
            cancelBtn = string(CommonR.string.label_cancel),
            okBtn = string(CommonR.string.label_hide),
            contentCenter = true,
            onConfirmClick = {
                onResult(true)
            },
            onCancelClick = {
                onResult(false)
            }
        )
    }

    /**
     * Sends one privacy key and value while showing the loading indicator. The result callback
     * runs only while the fragment is not destroyed. On success, the tip preference reset, the
     * ProfileHideChangeEvent and the reset colour update run regardless of that state. An error
     * shows the server message.
     */
    private fun changeHide(
        hideKey: String,
        hideState: Long,
        onResult: (hide: Boolean) -> Unit,
    ) {
        ApiService.getApi().setProfilePrivacy(
            hideKey,
            hideState
        ).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(data = {
                    if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        onResult(true)
                    }
                    SharedPreferenceUtil.put("key_user_hide_profile_tip_config(user_id)", 0)
                    EventBusHelper.post(ProfileHideChangeEvent())
                    setResetColor()
                }, error = {
                    if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        onResult(false)
                    }
                    ToastUtils.textToast(it.message)
                    setResetColor()
                }))
    }

    private fun requestProfileInfo() {
        val userId = UserManager.getInstance().user?.userId ?: return
        ApiService.getApi()
            .getProfileInfo(userId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(data = {}, error = {})
            )
    }

    /**
     * A payment may grant gold, so the cached flag and two adapters are refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        refreshUserState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an actual expiry refreshes the gold flag.
        if (event.expired) {
            refreshUserState()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackToTopEvent(event: BackToTopSettingEvent) {
        // Answers the settings back-to-top event by scrolling the root view to its start.
        nsvRoot.scrollTo(0, 0)
    }

    /**
     * Same gold refresh as onResume, without touching the pattern lock. The like adapter is not
     * given the flag here or in onResume.
     */
    private fun refreshUserState() {
        isGold = (UserManager.getInstance().user?.isGold == true)
        profileItemAdapter.updateIsGold(isGold)
        activityItemAdapter.updateIsGold(isGold)
    }
}
