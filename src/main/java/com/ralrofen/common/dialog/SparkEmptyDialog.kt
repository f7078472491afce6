/*
 * Shows a non-cancelable dialog that edits the user's match filters (gender, age range, distance
 * and, when enabled, living-with), starting from the values on the current user. Each init method
 * records the opening value twice, once as the working value and once as an "old" copy. The
 * chooser or seek-bar callbacks update the working value, the label and the `params` map, then
 * call setButtonEnabled. Save passes `params` to `confirm` and closes. The save button stays
 * disabled until some working value differs from its opening copy.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.StringUtils
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import kotlin.math.roundToInt

/**
 * `confirm` receives only the keys the user touched in this session, as form-style names such as
 * "user[matchGender]" with string values; a null callback makes save just close the dialog.
 */
class SparkEmptyDialog(context: Context, private val confirm: ((Map<String, String>) -> Unit)? = null) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val genderItem: LinearLayout by bind(R.id.seeking)
    internal val genderItemText: TextView by bind(R.id.arrow_title)
    private val distanceItem: LinearLayout by bind(R.id.spark_distance)
    private val livesControl: ConstraintLayout by bind(R.id.cons_lives)
    private val livesItem: LinearLayout by bind(R.id.spark_match_living_with)
    internal val livesItemText: TextView by bind(R.id.arrow_title3)
    internal val distanceItemText: TextView by bind(R.id.arrow_title2)
    private val rsbAge: RangeSeekBar by bind(R.id.rsb_age)
    private val ageContent: TextView by bind(R.id.tv_age)
    private val cancelButton: Button by bind(R.id.bt_cancel)
    private val saveButton: Button by bind(R.id.bt_save)

    /**
     * Set in initView from the logged-in user; every init method reads it, so they must run after
     * that assignment.
     */
    internal lateinit var userInfo: UserEntity
    internal var mGender: Long = 0
    private var mOldGender: Long = 0
    internal var nowMatchLives: Long = 0
    private var mOldMatchLives: Long = 0
    private var mAgeMin: Int = 0
    private var mAgeMax: Int = 0
    private var mOldAgeMin: Int = 0
    private var mOldAgeMax: Int = 0
    /**
     * Filled by the chooser and seek-bar callbacks, never cleared. A key stays even if its value
     * is later set back to the opening one, but the save button is then disabled.
     */
    val  params=mutableMapOf<String,String>()

    /**
     * Holds a key of the distance type list chosen in initDistance, not a measured distance.
     */
    internal var distance: Long = 1
    private var mOldDistance: Long = 1


    init {
        // Must run before any bound view is touched, because the `bind` delegates resolve against
        // this content view.
        setContentView(R.layout.dialog_spark_empty)
        cancelButton.click {
            dismiss()
        }
        initView()
        setCanceledOnTouchOutside(false)
        // With cancel disabled, neither the back key nor an outside touch closes the dialog; only
        // the cancel and save buttons do.
        setCancelable(false)
        // Runs after every opening value has been copied, so all pairs match and the save button
        // starts disabled.
        setButtonEnabled()
    }

    fun initView() {
        // Throws if no user is logged in.
        userInfo = UserManager.instance.user!!
        window?.let { window ->
            val attr = window.attributes
            val metrics = window.context.resources.displayMetrics
            val width = metrics.widthPixels
            // The dialog takes 90% of the screen width, e.g. 1080 px becomes 972.
            val widthFloat = (width * 0.9)
            attr.width = widthFloat.toInt()
            window.attributes = attr
        }
        initMatchGender()
        initAge()
        initDistance()
        initMatchLives()
        saveButton.click {
            confirm?.invoke(params)
            dismiss()
        }
    }

    private fun initMatchLives() {
        if (!boolean(R.bool.need_match_living_with)) {
            livesControl.gone()
        } else {
            mOldMatchLives = userInfo.matchDisability
            nowMatchLives = userInfo.matchDisability
            val dataList = TypeConfig.instance.typeDisability
            val selectedDisability = dataList.getValueListByKey(userInfo.matchDisability)
            // An empty selection joins to "", so the label shows the "none" text instead.
            livesItemText.text = getMultiData(selectedDisability).takeIf { it.isNotEmpty() }
                ?: string(R.string.label_none)
            livesItem.click {
                // Multi-select up to every option, with a blank choice allowed.
                showDataChooseDialog(nowMatchLives,
                    StringUtils.getString(R.string.match_lives_with),
                    TypeConfig.instance.typeDisability,
                    TypeConfig.instance.typeDisability.data.size,
                    true,
                    StringUtils.getString(R.string.bottom_selected_muti)) {
                    // Like gender, this choice is kept locally until save. A reopened chooser
                    // still starts from the last pick.
                    nowMatchLives = it
                    livesItemText.text =
                        getMultiData(TypeConfig.instance.typeDisability.getValueListByKey(it))
                    if (livesItemText.text.isEmpty()) {
                        livesItemText.text = string(R.string.label_none)
                    }
                    params.put("user[matchDisability]", nowMatchLives.toString())
                    setButtonEnabled()
                }
            }
        }
    }

    private fun initMatchGender() {
        val dataList = TypeConfig.instance.typeMatchGender
        val selectedValueList = dataList.getValueListByKey(userInfo.matchGender)
        mGender = userInfo.matchGender
        mOldGender = userInfo.matchGender
        this.genderItemText.text = getMultiData(selectedValueList)
        genderItem.click {
            // Positional arguments give multi-select, no blank, and chooseAtLeastOne true, so the
            // gender selection cannot be emptied.
            showDataChooseDialog(mGender,
                "Gender",
                TypeConfig.instance.typeMatchGender,
                TypeConfig.instance.typeMatchGender.data.size,
                false,
                StringUtils.getString(R.string.bottom_selected_muti),
                true) {
                mGender = it
                genderItemText.text =
                    getMultiData(TypeConfig.instance.typeMatchGender.getValueListByKey(it))
                params.put("user[matchGender]", it.toString())
                setButtonEnabled()
            }
        }
    }

    private fun initAge() {
        // Limits come from resources; a stored range outside them, reversed, or narrower than the
        // seek bar's minimum interval is repaired before display.
        val MIN_AGE = int(R.integer.match_age_min)
        val MAX_AGE = int(R.integer.match_age_max)
        val interval = rsbAge.minInterval
        mAgeMin = userInfo.matchAge.min
        mAgeMax = userInfo.matchAge.max
        if (mAgeMin < MIN_AGE || mAgeMin > MAX_AGE) {
            mAgeMin = MIN_AGE
        }
        if (mAgeMax < MIN_AGE || mAgeMax > MAX_AGE) {
            mAgeMax = MAX_AGE
        }
        if (mAgeMin > mAgeMax) {
            val cache = mAgeMin
            mAgeMin = mAgeMax
            mAgeMax = cache
        }
        // Widens toward the side with room. With limits 18..60 and interval 5, a stored 58..59 has
        // no room above, so min becomes 54; a stored 70..20 first becomes 18..20, then max widens
        // to 23.
        if (mAgeMax - mAgeMin < interval) {
            if (MAX_AGE - mAgeMax < interval) {
                mAgeMin = (mAgeMax - interval).toInt()
            } else {
                mAgeMax = (mAgeMin + interval).toInt()
            }
        }
        rsbAge.setProgress(mAgeMin.toFloat(), mAgeMax.toFloat())
        rsbAge.setIndicatorTextDecimalFormat("0")
        ageContent.text = "$mAgeMin - $mAgeMax"
        mOldAgeMin = mAgeMin
        mOldAgeMax = mAgeMax
        rsbAge.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // Skips the setProgress call above, so the initial setup does not write to
                // `params`.
                if (isFromUser) {
                    // Seek-bar values are floats and are rounded to whole years before being
                    // stored and sent.
                    mAgeMin = leftValue.roundToInt()
                    mAgeMax = rightValue.roundToInt()
                    params.put("user[matchAgeMin]", mAgeMin.toString())
                    params.put("user[matchAgeMax]", mAgeMax.toString())
                    ageContent.text = "$mAgeMin - $mAgeMax"
                    setButtonEnabled()
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}

            override fun onStopTrackingTouch(view: RangeSeekBar?, isTrackingMin: Boolean) {}
        })
    }

    private fun initDistance() {
        val dataList: TypeEntityList
        // The resource flag picks both the option list and how the stored distance is read.
        dataList = if (boolean(R.bool.need_kilometers_for_filter)) {
            TypeConfig.instance.typeDistance
        } else {
            TypeConfig.instance.typeDistanceSparkIsEmpty
        }
        // Kilometer mode uses the stored value as is. Otherwise 2 maps to 0, values below 1 are
        // kept, and 1 or anything above 2 falls back to the saved preference, 8 if none exists.
        // For example, stored 2 gives 0, and stored 5 gives the preference.
        distance =
            if (boolean(R.bool.need_kilometers_for_filter)) userInfo.matchDistance else if (userInfo.matchDistance != 1L && userInfo.matchDistance <= 2L) {
                if (userInfo.matchDistance == 2L) 0L else userInfo.matchDistance
            } else {
                // fall back to the last locally saved choice
                (SharedPreferenceUtil.get("key_distance_spark_empty", 8L) as Number).toLong()
            }
        if (!boolean(R.bool.need_kilometers_for_filter)) {
            mOldDistance = distance
        } else {
            mOldDistance = distance
        }
        this.distanceItemText.text = dataList.getValueByKey(distance)
        distanceItem.click {
            // Single choice with no blank option.
            showDataChooseDialog(distance, "Distance", dataList, 1, false, "") {
                distance = it
                val value = dataList.getValueByKey(it )
                // Saved right away, so a later fallback in initDistance starts from this pick even
                // if the dialog is cancelled.
                SharedPreferenceUtil.put("key_distance_spark_empty", it)
                distanceItemText.text = value
                params.put("user[matchDistance]", distance.toString())
                setButtonEnabled()
            }
        }
    }

    /**
     * Uses joinToString's default ", " separator; an empty list gives "".
     */
    internal fun getMultiData(dataList: List<String>) = dataList.joinToString()

    private fun showDataChooseDialog(defaultData: Long,
                                     title: String,
                                     valueList: TypeEntityList,
                                     multiNum: Int = 1,
                                     supportBlank: Boolean = true,
                                     subTitle: String = "",
                                     chooseAtLeastOne: Boolean = false,
                                     genderToPlural: Boolean = false,
                                     onItemClick: ((Long) -> Unit) = {}) {
        // The first callback logs a "skip" result only. The second logs "filled" and then forwards
        // the chosen key to `onItemClick`.
        val dialog = BottomSelectedDialog(context,
            valueList,
            defaultData,
            supportBlank,
            multiNum,
            subTitle,
            title,
            { val map = HashMap<String, String>()
                map.put("Result", "skip")
                AnalysisHelper.logEvent("Edit_Profile_Option_View", map) },
            {
                val map = HashMap<String, String>()
                map.put("Result", "filled")
                AnalysisHelper.logEvent("Edit_Profile_Option_View", map)
                onItemClick(it)
            },
            chooseAtLeastOne = chooseAtLeastOne,
            genderToPlural = genderToPlural)
        // The chooser opens on top of this dialog, and its result arrives through the callback.
        dialog.show()
    }

    override fun show() {
        super.show()
        // Logs the concrete class name at error level each time the dialog is shown.
        Flog.e("lifeCycle dialog", "show==" + javaClass.name)
    }

    fun setButtonEnabled() {
        // Compares each working value with its opening copy, so choosing the original value again
        // disables the button.
        saveButton.isEnabled = mOldDistance != distance ||
                mOldAgeMax != mAgeMax ||
                mOldGender != mGender ||
                mOldAgeMin != mAgeMin ||
                mOldMatchLives != nowMatchLives
    }

}
