/*
 * Runs the first registration step, where the user picks their own gender, the gender or genders
 * they seek and an age range, and can instead sign in with Google. Item taps and the age dialog
 * update the fragment's fields, refresh both lists and write each choice through
 * putRegisterParameter under the "user[...]" keys. resetData reads those keys back, so returning
 * to the page restores the earlier choices. The next button stays disabled until both a gender and
 * a seeking value are set; its click logs analytics and calls register?.onNextStep(). The Google
 * path opens a routed login screen, and its result goes to the login API.
 */
package com.ralrofen.sign.design

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.dialog.MMSafetyDialog
import com.ralrofen.common.dialog.MinMaxPickerDialog
import com.ralrofen.common.dialog.ReactiveDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.LoginActivity

class RegisterOneFragment : RegisterDesignFragment() {

    /**
     * Starts false and becomes true on the first onResume, so the page-view event is logged only
     * once per fragment instance.
     */
    private var isFirst = false

    private val title by bind<TextView>(R.id.title)

    private val next by bind<Button>(R.id.next)

    private val genderRecycler by bind<RecyclerView>(R.id.gender_recycler)

    private val seekingRecycler by bind<RecyclerView>(R.id.looking_recycler)

    private val minAge by bind<TextView>(R.id.minAge)

    private val maxAge by bind<TextView>(R.id.maxAge)

    private val noSugarTips by bind<LinearLayout>(R.id.no_sugar_tips)

    private val registerTips by bind<TextView>(R.id.register_tips)

    private val selectAge by bind<ConstraintLayout>(R.id.select_age)

    private val btnSignInGoogle by bind<LinearLayout>(R.id.sign_in_with_google)

    private val tvGenderTitle by bind<TextView>(R.id.am_title)

    private val tvSignInTip by bind<TextView>(R.id.tvSignInTip)

    private val groupOr by bind<Group>(R.id.group_or)

    /**
     * Holds the key of the one gender the user picked; 0 means none.
     */
    private var selectedGender = 0L

    /**
     * In multi-select mode this is a sum of distinct keys used as a bit set; for example, seeking
     * keys 1 and 2 gives 3. 0 means nothing chosen.
     */
    private var selectedSeeking = 0L

    private var minMatchAge: Int = 0

    private var maxMatchAge: Int = 0

    private var needAutoConfigGender: Boolean = false

    private var needAutoConfigGenderPs: Boolean = false

    private var selectGenderStr = ""

    /**
     * Read once when the fragment is built and shared by both adapters, so click positions index
     * straight into this list.
     */
    private var genders = TypeConfig.getInstance().typeGender.data

    private val genderAdapter by lazy {
        GenderAdapter().apply {
            setList(genders)
            setOnItemClickListener { _, _, position ->
                selectedGender = genders[position].key
                selectGenderStr = genders[position].value
                setSelectGender(true, selectedGender)
                putRegisterParameter("user[gender]" to selectedGender.toString())
                // An auto-picked seeking value from setSelectGender is sent again so the stored
                // parameter matches it.
                if (selectedSeeking > 0) putRegisterParameter("user[matchGender]" to selectedSeeking.toString())
                nextEnable()
            }
        }
    }

    private val seekingAdapter by lazy {
        SeekingAdapter().apply {
            setList(genders)
            setOnItemClickListener { _, _, position ->
                if (needAutoConfigGender) {
                    selectedSeeking = genders[position].key
                    setSelectGender(false, selectedSeeking)
                } else {
                    val key = genders[position].key
                    // Toggles the tapped key in the bit set: it is subtracted if already included
                    // and added if not. This only works if every key is a distinct single bit.
                    if (includeGender(key)) {
                        selectedSeeking -= key
                    } else {
                        selectedSeeking += key
                    }
                    setSelectGender(false, selectedSeeking)
                }
                putRegisterParameter("user[matchGender]" to selectedSeeking.toString())
                nextEnable()
            }
        }
    }

    private fun setSelectGender(isAutoGender: Boolean, mGender: Long) {
        // With exactly two genders, picking your own gender can preset the other one as the
        // seeking value.
        if (genders.size == 2) {
            // falls back to the first entry when no gender matches
            val pos = genders.indexOfLast { it.key == mGender }.coerceAtLeast(0)
            // Picks the paired neighbour: position 0 maps to 1 and position 1 maps to 0.
            val index = if (pos % 2 == 0) pos + 1 else pos - 1
            // The preset happens only for a gender tap, and only in auto-config mode or when
            // nothing is sought yet, so a manual seeking choice survives in multi-select mode.
            if (isAutoGender && index < genders.size && (needAutoConfigGender || selectedSeeking == 0L)) selectedSeeking = genders[index].key
        }

        if (needAutoConfigGenderPs && isAutoGender) {
            // Maps your gender key to a seeking key (1 gives 2, 2 gives 1, 4 gives 4). Other keys
            // keep the current value.
            selectedSeeking = when (mGender) {
                0x01L -> 0x02L
                0x02L -> 0x01L
                0x04L -> 0x04L
                else -> selectedSeeking
            }
        }

        // Both lists are redrawn because a change to either selection can change the checkmarks in
        // the other.
        genderAdapter.notifyDataSetChanged()
        seekingAdapter.notifyDataSetChanged()
    }

    private fun nextEnable() {
        // Both values must be positive before the user can continue.
        next.isEnabled = selectedGender > 0 && selectedSeeking > 0
    }

    private fun resetData() {
        // Stored parameters win over the resource defaults, so coming back to this step shows the
        // earlier range.
        minMatchAge = (registerMap["user[matchAgeMin]"]?.toInt() ?: int(com.ralrofen.common.R.integer.match_age_min))
        maxMatchAge = (registerMap["user[matchAgeMax]"]?.toInt() ?: int(com.ralrofen.common.R.integer.match_age_max))

        registerMap["user[gender]"]?.also { selectedGender = it.toLong() }
        registerMap["user[matchGender]"]?.also { selectedSeeking = it.toLong() }

        nextEnable()
    }

    override fun getLayoutResId(): Int {
        return R.layout.frg_register_design_one
    }

    override fun initView(root: View) {
        resetData()

        // Auto-config needs the resource flag and a list of exactly two genders, because
        // setSelectGender's pairing relies on that.
        needAutoConfigGender = boolean(com.ralrofen.common.R.bool.need_auto_config_gender) && genders.size == 2

        needAutoConfigGenderPs = boolean(com.ralrofen.common.R.bool.need_auto_config_gender_ps)

        // The title variant is chosen if any entry's value equals "couple", ignoring case.
        if (genders.any { it.value.equals("couple", true) }) {
            tvGenderTitle.text = string(com.ralrofen.common.R.string.title_set_gender_cop)
        } else {
            tvGenderTitle.text = string(com.ralrofen.common.R.string.title_set_gender)
        }

        initRecycler()

        minAge.text = minMatchAge.toString()

        registerTips.text = String.format(
            string(R.string.register_tips),
            string(com.ralrofen.common.R.string.setting_about_copyRight_since)
        )

        // When the host package name equals this one value, the tips are hidden and a smaller
        // fixed title is shown.
        if (requireActivity().packageName == "com.millionairedating.millionairematch") {
            noSugarTips.gone()
            title.text = "(10+ Privacy Controls)"
            title.textSize = 14f
        } else {
            title.text = "WELCOME"
            title.textSize = 20f
            // The tips appear only if the resource flag is on and the argument is present and
            // explicitly false. Missing arguments or a missing key default to true, so the tips
            // stay hidden.
            if (boolean(com.ralrofen.common.R.bool.show_no_sugar_tips) && !(arguments?.getBoolean("key_remove_daddy_tip", true) ?: true)) {
                noSugarTips.visible()
            } else {
                noSugarTips.gone()
            }
        }
        maxAge.text = maxMatchAge.toString()

        selectAge.click {
            showAgeDialog()
        }

        next.click {
            AnalysisHelper.logEvent("SignUp_1_Gender_Page_Open", mapOf("gender" to selectGenderStr))
            AnalysisHelper.logEvent("SignUp_1_LookingFor_Age_Page_Open", mapOf("Age" to "$minMatchAge-$maxMatchAge"))
            AnalysisHelper.logEvent("SignUp_1_Looking_for_Gender_Continue_Touch", mapOf("Result" to "Success"))
            AnalysisHelper.logEvent("RegisterStep_First_Complete")
            register?.onNextStep()
        }

        // Opened from the Google flow, the page hides the Google button and the "or" separator so
        // the user is not offered the same sign-in again.
        if (arguments?.getString("Key_Page_Open_From") == "Google") {
            btnSignInGoogle.gone()
            groupOr.gone()
        } else {
            btnSignInGoogle.visible()
            groupOr.visible()
        }

        btnSignInGoogle.click {
            googleClick()
        }

        // The login link opens LoginActivity and finishes the current activity, so back does not
        // return to registration.
        tvSignInTip.buildSpannableString {
            addText(string(R.string.label_sign_up_has_account_tip), true)
            addText(string(R.string.label_log_in), true) {
                config(color(com.ralrofen.common.R.color.text_theme), true, false) {
                    activity?.let {
                        startActivity(Intent(it, LoginActivity::class.java))
                        it.finish()
                    }
                }
            }
        }
    }

    private fun showAgeDialog() {
        val ageMax = int(com.ralrofen.common.R.integer.match_age_max)
        val ageMin = int(com.ralrofen.common.R.integer.match_age_min)

        // Both lists keep a gap of at least four years: a minimum can go up to max-4, and a
        // maximum starts at min+4. For example, with resource bounds 18 and 80, the minimums are
        // 18..76 and the maximums 22..80.
        val minList = (ageMin..ageMax - 4).toList()
        val maxList = (ageMin + 4..ageMax).toList()

        MinMaxPickerDialog(
            requireContext(),
            minList.map { "$it" },
            maxList.map { "$it" },
            minList.indexOf(minMatchAge),
            maxList.indexOf(maxMatchAge),
            string(com.ralrofen.common.R.string.label_age_range)
        ) { minIndex, maxIndex ->
            if (minIndex < 0 || minIndex >= minList.size || maxIndex < 0 || maxIndex >= maxList.size) return@MinMaxPickerDialog

            minMatchAge = minList[minIndex].toInt()
            maxMatchAge = maxList[maxIndex].toInt()

            minAge.text = minMatchAge.toString()
            maxAge.text = maxMatchAge.toString()

            putRegisterParameter("user[matchAgeMin]" to minMatchAge.toString())
            putRegisterParameter("user[matchAgeMax]" to maxMatchAge.toString())
        }.show()
    }

    private fun initRecycler() {
        // One decoration instance is shared by both grids, giving 16dp gaps between items and at
        // the sides.
        val genderItemDecoration by lazy {
            GridLayoutDivider.Builder().setDividerThickness(16.dp2Px()).setSideDividerThickness(16.dp2Px()).build()
        }

        genderRecycler.layoutManager = GridLayoutManager(requireContext(), 2)
        genderRecycler.adapter = genderAdapter
        genderRecycler.addItemDecoration(genderItemDecoration)
        seekingRecycler.layoutManager = GridLayoutManager(requireContext(), 2)
        seekingRecycler.adapter = seekingAdapter
        seekingRecycler.addItemDecoration(genderItemDecoration)
        nextEnable()
    }

    private fun includeGender(gender: Long): Boolean {
        // Bitwise and: with selectedSeeking 3, key 2 gives 2 and is included, while key 4 gives 0
        // and is not.
        return gender and selectedSeeking > 0L
    }

    private fun googleClick() {
        AnalysisHelper.logEvent("Welcome_Google_login_Touch")

        if (boolean(com.ralrofen.common.R.bool.is_showing_safety_mm)) {
            // The safety dialog is shown at most until the user confirms once, because confirming
            // stores the flag that skips it later.
            if (SharedPreferenceUtil.get("KEY_SHOW_SAFETY_DIALOG", false)) {
                googleLogin()
            } else {
                MMSafetyDialog(requireContext()) {
                    SharedPreferenceUtil.put("KEY_SHOW_SAFETY_DIALOG", true)
                    googleLogin()
                }.show()
            }
        } else {
            googleLogin()
        }
    }

    //登陆
    private fun googleLogin() {
        // Opens the routed Google login screen; its result comes back through onActivityResult
        // with the same request code.
        go("/google/googleLogin", requireActivity(), REQUEST_CODE_GOOGLE)
    }

    //登陆成功
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code must also equal 1001, not a standard OK code, and an Intent with the
        // extras must be present.
        if (requestCode == REQUEST_CODE_GOOGLE && resultCode == REQUEST_CODE_GOOGLE && data != null) {
            val uid = data.getStringExtra("uid")
            val idToken = data.getStringExtra("idToken")
            val email = data.getStringExtra("email")
            loginWithGoogle(uid, idToken, email)
        }
    }

    inner class GenderAdapter : BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_register_design_gender) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<CheckBox>(R.id.cbOption).apply {
                text = item.value
                isChecked = selectedGender == item.key
            }
        }
    }

    inner class SeekingAdapter : BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_register_design_gender) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<CheckBox>(R.id.cbOption).apply {
                text = genderToPlural(item.value)
                if (needAutoConfigGender) {
                    // In auto-config mode only an exact key match is checked; otherwise any key in
                    // the bit set is checked.
                    isChecked = selectedSeeking == item.key
                } else {
                    isChecked = includeGender(item.key)
                }
            }
        }
    }

    fun loginWithGoogle(uid: String?, idToken: String?, email: String?, enable: Int = 0) {
        // Both uid and idToken must be non-empty; otherwise the call is skipped without any
        // message.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(idToken)) return
        // enable is 0 for a normal login and 1 for the retry after the user accepts reactivation.
        ApiService.getApi().loginWithGoogle(uid!!, idToken!!, enable)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { user ->
                AnalysisHelper.logEvent("Login_Successful", mapOf("from" to "google"))
                // On success the user is stored before navigating to the main tab, and the host
                // activity is finished in the first navigation callback.
                UserManager.getInstance().setUser(user)
                go("/main/mainTab", requireContext(), {
                    activity?.finish()
                }, {
                })
            }, {
                // Any failure clears the stored user. Inactive-account errors open the
                // reactivation dialog instead of a toast, and every failure logs a "Failed" event.
                UserManager.getInstance().setUser(null)
                val map = mapOf("from" to "google", "Error" to it.message.toString())
                if (it.code != ErrorCode.ERROR_USER_INACTIVE.code) {
                    ToastUtils.textToast(it.message)
                } else {
                    // account is inactive: offer to reactivate and retry the login
                    val reactiveDialog = ReactiveDialog {
                        loginWithGoogle(uid, idToken, email, 1)
                    }
                    reactiveDialog.show(childFragmentManager)
                }
                AnalysisHelper.logEvent("Failed", map)
            }))
    }


    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_First_Page_View")
        }
    }

    companion object {
        /**
         * Used both as the request code and as the expected result code from the Google login
         * screen.
         */
        private const val REQUEST_CODE_GOOGLE = 1001
    }
}
