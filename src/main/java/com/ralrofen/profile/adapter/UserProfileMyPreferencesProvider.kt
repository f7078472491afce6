/*
 * Binds the matching-preference row for the adapter's user: gender, age range, distance,
 * relationship purpose and, when a boolean resource enables it, the "lives with" value. Each value
 * is looked up in a TypeConfig table by the user's stored key and written to its TextView. The
 * view and its parent are then shown or hidden depending on whether that text is empty. convert
 * only collects the six views and passes them to initAboutMatch, which does all the work.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.genderToSingular
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import kotlin.math.max

class UserProfileMyPreferencesProvider : BaseItemProvider<Any>() {

    override val itemViewType: Int
        get() = Integer.parseInt("10")

    override val layoutId: Int
        get() = R.layout.item_profile_my_preferences

    /**
     * The item itself is ignored; each bind rebuilds every field from the adapter's user.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvLookingFor: TextView = helper.getView(R.id.tv_label_looking_for)
        val tvGender: TextView = helper.getView(R.id.tv_gender)
        val tvAge: TextView = helper.getView(R.id.tv_age)
        val tvDistance: TextView = helper.getView(R.id.tv_distance)
        val tvPurpose: TextView = helper.getView(R.id.tv_purpose)
        val tvMatchLivesWith: TextView = helper.getView(R.id.tv_match_lives_with)
        initAboutMatch(user, tvGender, tvAge, tvDistance, tvPurpose, tvLookingFor, tvMatchLivesWith)
    }

    /**
     * 加载匹配偏好
     *
     * @param tvGender TextView
     * @param tvAge TextView
     * @param tvDistance TextView
     * @param tvPurpose TextView
     * @param tvLabelLookingFor TextView
     */
    private fun initAboutMatch(
        userEntity: UserEntity,
        tvGender: TextView,
        tvAge: TextView,
        tvDistance: TextView,
        tvPurpose: TextView,
        tvLabelLookingFor: TextView,
        tvMatchLivesWith: TextView
    ) {
        //gender
        tvGender.text = genderToSingular(
            TypeConfig.instance.typeGender.getValueListByKey(
                userEntity.matchGender
            ).getMultiData()
        )
        // Visibility follows the text after genderToSingular, so an unknown gender key hides both
        // the view and its parent.
        tvGender.visible(tvGender.text.isNotEmpty())
        (tvGender.parent as View).visible(tvGender.text.isNotEmpty())

        //ages
        val minAge =
            max(userEntity.matchAge.min, int(com.ralrofen.common.R.integer.match_age_min))
        val maxAge = if (userEntity.matchAge.max == 0) {
            int(com.ralrofen.common.R.integer.match_age_max)
        } else {
            userEntity.matchAge.max
        }
        val ages = if (minAge == maxAge) "$minAge" else "$minAge - $maxAge"
        tvAge.text = string(com.ralrofen.common.R.string.ages) + " " + ages
        // ages always contains at least one number, so the age row and the looking-for label below
        // are always visible.
        tvAge.visible(ages.isNotEmpty())
        (tvAge.parent as View).visible(ages.isNotEmpty())
        //distance
        val distance =
            if (boolean(com.ralrofen.common.R.bool.need_kilometers_for_filter)) {
                TypeConfig.instance.typeDistance.getValueByKey(
                    userEntity.matchDistance
                )
            } else {
                // In the other table, a stored 0 means unset and falls back to the saved
                // "key_distance_spark_empty" value, which is 8 when nothing is saved; reading it
                // through Number accepts either an Int or a Long.
                val value = if (userEntity.matchDistance == 0L) {
                    (SharedPreferenceUtil.get("key_distance_spark_empty", 8L) as Number).toLong()
                } else {
                    userEntity.matchDistance
                }
                TypeConfig.instance.typeDistanceSparkIsEmpty.getValueByKey(
                    value
                )
            }
        tvDistance.text = distance
        tvDistance.visible(distance.isNotEmpty())
        (tvDistance.parent as View)
            .visible(userEntity.userId == UserManager.instance.user?.userId)
        //purpose
        val purpose = TypeConfig.instance.typeRelation.getValueListByKey(
            userEntity.relation
        ).getMultiData()
        tvPurpose.text = purpose
        tvPurpose.visible(purpose.isNotEmpty())
        (tvPurpose.parent as View).visible(purpose.isNotEmpty())

        //looking for label
        tvLabelLookingFor.visible(
            tvGender.text.isNotEmpty() ||
                ages.isNotEmpty() ||
                distance.isNotEmpty() ||
                purpose.isNotEmpty()
        )

        // When the feature is off, only the parent is hidden and the text is left unchanged.
        if (boolean(com.ralrofen.common.R.bool.need_match_living_with)) {
            val livesWith = TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(
                userEntity.matchDisability
            ).getMultiData()
            tvMatchLivesWith.visible(livesWith.isNotEmpty())
            (tvMatchLivesWith.parent as View)
                .visible(livesWith.isNotEmpty())
            // The text is set even when the value is empty, but in that case the view is already
            // hidden, so the bare label is never seen.
            tvMatchLivesWith.text = string(com.ralrofen.common.R.string.my_match_lives_with) + " " + livesWith
        } else {
            (tvMatchLivesWith.parent as View).visible(false)
        }
    }
}
