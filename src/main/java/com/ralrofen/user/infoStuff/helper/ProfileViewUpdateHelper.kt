package com.ralrofen.user.infoStuff.helper

import android.view.View
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.user.R

/**
 * Keeps the edit-profile rows of the option fields and shows a new answer in the row of its field.
 * Fields without a row (music, hobbies) go to the tag callback with their hint view's id.
 */
class ProfileViewUpdateHelper {
    private val views = mutableListOf<ProfileChooseItemView>()
    private var tagViewCallback: ((Int, Int) -> Unit)? = null
    private var viewCallback: ((View, String, Long) -> Unit)? = null

    private val rows = mapOf(
        "height" to R.id.pc_height, "body" to R.id.pc_body_type, "eyes" to R.id.pc_eye_color, "hair" to R.id.pc_hair_color,
        "sign" to R.id.pc_sign, "education" to R.id.pc_education, "ethnicity" to R.id.pc_ethnicity, "language" to R.id.pc_languages,
        "politicalBelief" to R.id.pc_political_beliefs, "religion" to R.id.pc_religion, "smoke" to R.id.pc_smoking,
        "drink" to R.id.pc_drinking, "haveChildren" to R.id.pc_have_children, "wantChildren" to R.id.pc_want_children,
        "pet" to R.id.pc_have_pets, "receivedGardasilVaccine" to R.id.pc_received_hpv_vaccine, "income" to R.id.pc_annual_income,
        "netWorth" to R.id.pc_net_worth, "marital" to R.id.pc_relationship, "positiveSince" to R.id.pc_positive_since,
        "occupation" to R.id.pc_occupation,
    )
    private val tags = mapOf("favoriteMusic" to R.id.tvMusicHint, "hobby" to R.id.tvHobbiesHint)

    fun addView(view: ProfileChooseItemView) {
        views += view
    }

    fun setTagViewCallback(callback: (Int, Int) -> Unit) {
        tagViewCallback = callback
    }

    fun setViewCallback(callback: (View, String, Long) -> Unit) {
        viewCallback = callback
    }

    /** Shows [label] (the answer [key]) for the field [type] ("user[height]"). */
    fun update(type: String, key: Long, label: String) {
        val field = type.removePrefix("user[").removeSuffix("]")
        tags[field]?.let { tagViewCallback?.invoke(it, key.toInt()) }
        views.firstOrNull { it.id == rows[field] }?.let {
            it.setContent(label)
            viewCallback?.invoke(it, type, key)
        }
    }

    fun dispose() {
        views.clear()
        tagViewCallback = null
        viewCallback = null
    }
}
