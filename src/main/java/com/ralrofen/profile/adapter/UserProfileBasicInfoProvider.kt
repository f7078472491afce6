/*
 * Builds the "basic info" card of a profile list. Each section's text is built from the profile's
 * own user and its type-key lookups, and a section is shown only when its text is not blank.
 * convert() takes the user from the owning UserProfileBaseAdapter, not from the bound item. It
 * calls one init* builder per section and counts the visible sections. That count decides whether
 * the section label and divider appear. Every builder joins its fragments with addCommaIfNotEmpty,
 * which adds ", " after each non-empty fragment. It then calls removeLastComma to drop the
 * separator left at the end.
 */
package com.ralrofen.profile.adapter

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean__3
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import com.ralrofen.common.R as CommonR

class UserProfileBasicInfoProvider : BaseItemProvider<Any>() {
    /**
     * Evaluates to 4. The multi-type adapter matches items to this provider by this value, so it
     * must not clash with the other providers' types.
     */
    override val itemViewType: Int
        get() = 4.toString().toInt()

    override val layoutId: Int
        get() = R.layout.item_profile_basic_info

    /**
     * The item argument is unused: all content comes from the adapter's user. The cast requires
     * this provider to be registered on a UserProfileBaseAdapter, or it throws ClassCastException.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        // Counts the sections that end up visible. The HPV row is not counted, so it alone never
        // keeps the label and divider shown.
        var visibilityCount = 0
        //  Medical Records Info
        helper.getView<TextView>(R.id.tvMedicalRecords_info).apply {
            val text = initMedicalRecordsInfo(user)
            this.text = text
            visible(text.isNotBlank())
            if (text.isNotBlank()) visibilityCount++
            helper.getView<View>(R.id.ivMedicalRecords_info).visible(text.isNotBlank())
        }

        // Body & Bio
        helper.getView<TextView>(R.id.tv_body_info).apply {
            val text = initBasicInfo(user)
            this.text = text
            visible(text.isNotBlank())
            if (text.isNotBlank()) visibilityCount++
            helper.getView<View>(R.id.iv_body_info).visible(text.isNotBlank())
        }

        // Background
        helper.getView<TextView>(R.id.tv_background_info).apply {
            val text = initBackgroundInfo(user)
            this.text = text
            visible(text.isNotBlank())
            if (text.isNotBlank()) visibilityCount++
            helper.getView<View>(R.id.iv_background_info).visible(text.isNotBlank())
        }

        // School
        helper.getView<TextView>(R.id.tv_school_info).apply {
            // Joins the school name and the education text. Both give "Studied at X, Y", only the
            // school gives "Studied at X", and only the education gives "Y".
            val schoolSb =  StringBuilder()
            val schoolName = user.school
            val campusName = initEducationInfo(user)
            if (schoolName.isNotEmpty()) {
                schoolSb.append("Studied at ")
                schoolSb.append(user.school)
            }
            if (schoolName.isNotEmpty() && campusName.isNotEmpty()) {
                schoolSb.append(", ")
            }
            if (campusName.isNotEmpty()) {
                schoolSb.append(campusName)
            }
            val finalStr = schoolSb.toString()
            text = finalStr
            visible(finalStr.isNotBlank())
            if (finalStr.isNotBlank()) visibilityCount++
            helper.getView<View>(R.id.iv_school_info).visible(finalStr.isNotBlank())
        }

        // Specialty_info
        helper.getView<TextView>(R.id.tv_specialty_info).apply {
            val text = initUserPrefers(user)
            this.text = text
            visible(text.isNotBlank())
            if (text.isNotBlank()) visibilityCount++
            helper.getView<View>(R.id.iv_specialty_info).visible(text.isNotBlank())
        }


        // hpv疫苗
        helper.getView<TextView>(R.id.tvHpvVaccine).apply {
            // The HPV row ignores whether the lookup is empty; only the boolean resource decides
            // whether it shows.
            this.text = string(CommonR.string.label_received_hpv_vaccine) + ": " + TypeConfig.getInstance().typeReceivedHpv
                .getValueByKey(user.receivedGardasilVaccine)
            val isShowHpv = boolean__3(CommonR.bool.is_show_hpv_vaccine)
            visible(isShowHpv)
            helper.getView<View>(R.id.ivHpvVaccine).visible(isShowHpv)
        }


        // Looking For
        val looking = initLookingForInfo(user)
        helper.getView<TextView>(R.id.tvLookingFor).apply {
            visible(looking.isNotBlank())
            if (looking.isNotBlank()) visibilityCount++
            helper.getView<View>(R.id.ivLookingFor).visible(looking.isNotBlank())
            this.text = string(CommonR.string.label_seeking).firstLetterUppercase() + ": " + looking
        }

        // 验证
        if (visibilityCount == 0) {
            helper.getView<Button>(R.id.btn_fill_in_your_info).apply {
                if (user.userId == UserManager.getInstance().user?.userId) {
                    helper.getView<Button>(R.id.btn_fill_in_your_info).gone()
                    helper.getView<View>(R.id.tv_label_my_basics).visible()
                    helper.getView<View>(R.id.viewDivider).visible()
                } else {
                    helper.getView<Button>(R.id.btn_fill_in_your_info).gone()
                    helper.getView<View>(R.id.tv_label_my_basics).gone()
                    helper.getView<View>(R.id.viewDivider).gone()
                }
            }
        } else {
            helper.getView<Button>(R.id.btn_fill_in_your_info).gone()
            helper.getView<View>(R.id.tv_label_my_basics).visible()
            helper.getView<View>(R.id.viewDivider).visible()
        }
    }

    /**
     * 疾病相关信息
     */
    private fun initMedicalRecordsInfo(user: UserEntity): String {
        // Returns "" unless the need_living_with flag is set. Otherwise it gives the living-with
        // text, then the positive-since text after a ", ".
        return if (boolean__4(CommonR.bool.need_living_with)) {
            var living_with = UserHelper.getLivingWithValue(user.disability)
            var s = StringBuilder()
            if (living_with.isNotEmpty()) {
                s.append(string(CommonR.string.living_with, living_with))
            }
            val positiveSince = TypeConfig.getInstance().typePositiveSince.getValueByKey(user.positiveSince)
            // A positiveSince of 0 or an empty lookup adds nothing. The key -2 swaps the dated
            // label for the fixed "when diagnosed" string.
            if (!TextUtils.isEmpty(positiveSince) && user.positiveSince != 0L) {
                if (user.positiveSince != -2L) {
                    if (s.isNotEmpty()) s.append(", ")
                    s.append(string(CommonR.string.label_user_positive_since, positiveSince))
                } else {
                    if (s.isNotEmpty()) s.append(", ")
                    s.append(string(CommonR.string.label_when_diagnosed))
                }
            }
            s.toString()
        } else ""
    }

    /**
     * Fragment order is sexuality, marital status, height, body, eyes, hair, sign. Sexuality is
     * included only when the is_bc_genders flag is set.
     */
    private fun initBasicInfo(user: UserEntity): String {
        val sexuality = if (boolean__4(CommonR.bool.is_bc_genders)) {
            addCommaIfNotEmpty(TypeConfig.getInstance().typeSexuality.getValueByKey(user.sexuality))
        } else {
            ""
        }
        val height = addCommaIfNotEmpty(TypeConfig.getInstance().typeHeight.getValueByKey(user.height))
        val otherColor = string(CommonR.string.Other)
        val eye = TypeConfig.getInstance().typeEye.getValueListByKey(user.eyes).getMultiData()
        val eyeTemp = addCommaIfNotEmpty(
            if (eye.isNotEmpty()) {
                // An eye value equal to the "Other" string uses the s_eyes_color format; any other
                // value uses eyes_.
                if (eye == otherColor) string(CommonR.string.s_eyes_color, eye) else string(CommonR.string.eyes_, eye)
            } else {
                eye
            }
        )
        val average = string(CommonR.string.Average)
        val body = TypeConfig.getInstance().typeBody.getValueListByKey(user.body).getMultiData()
        // Only a body value exactly equal to "Average" is wrapped in the s_build format. Other
        // values, including multi-value joins, stay as they are.
        val bodyTemp = addCommaIfNotEmpty(if ( body.isNotEmpty() && body == average) string(CommonR.string.s_build, body) else body)

        val hair = TypeConfig.getInstance().typeHair.getValueListByKey(user.hair).getMultiData()
        val heatTemp = addCommaIfNotEmpty(
            if (hair.isNotEmpty()) {
                // After formatting with hair_, any other_hair text is replaced by
                // other_hair_color, matched case-insensitively.
                string(CommonR.string.hair_, hair)
                    .replace(
                        string(CommonR.string.other_hair),
                        string(CommonR.string.other_hair_color), true
                    )
            } else {
                hair
            }
        )
        val sign = addCommaIfNotEmpty(TypeConfig.getInstance().typeSign.getValueListByKey(user.sign).getMultiData())
        val marriage = addCommaIfNotEmpty(TypeConfig.getInstance().typeMarital.getValueListByKey(user.marital).getMultiData())

        // For example, "Tall, Slim, " ends with ", ", and removeLastComma trims it to "Tall,
        // Slim".
        return removeLastComma(sexuality +
                marriage +
                height +
                                bodyTemp +
                                        eyeTemp +
                                                heatTemp +
                                                        sign)
    }

    private fun initEducationInfo(user: UserEntity): String {
        val education = TypeConfig.getInstance().typeEducation.getValueByKey(user.education)
        // Key 256 is shown with the fixed other_education string instead of its table value.
        return if (user.education == 256) {
            string(CommonR.string.other_education)
        } else {
            education!!
        }
    }

    private fun initBackgroundInfo(user: UserEntity): String {
        val race0 = TypeConfig.getInstance().typeEthnicity.getValueByKey(user.ethnicity)
        // Ethnicity key 2048 and religion key 131072 map to fixed "other" strings; other keys use
        // the table value.
        val racesTemp = addCommaIfNotEmpty(if (user.ethnicity == 2048) string(CommonR.string.other_races) else race0)

        val resultList = TypeConfig.getInstance().typeLanguage.getValueListByKey(user.language).toMutableList()
        // When the last language is "Other", one "Other" entry is removed and other_languages is
        // appended. This keeps it last in the joined list.
        if (resultList.isNotEmpty() && resultList[resultList.size - 1] == string(CommonR.string.Other)) {
            resultList.remove(string(CommonR.string.Other))
            resultList.add(string(CommonR.string.other_languages))
        }
        val speaks = resultList.getMultiData()
        val speaksTemp = addCommaIfNotEmpty(if (speaks.isNotEmpty()) string(CommonR.string.Speaks_, speaks) else speaks)

        val religion0 = TypeConfig.getInstance().typeReligion.getValueByKey(user.religion)
        val religionTemp = addCommaIfNotEmpty(if (user.religion == 131072) string(CommonR.string.other_religion) else religion0)

        val political = TypeConfig.getInstance().typePolitical.getValueByKey(user.politicalBelief)

        // The political text gets no trailing separator. When it is empty, removeLastComma strips
        // the religion or earlier fragment's ", ", and when it is present it ends the string.
        val politicalTemp = if (political.isNotEmpty()) {
            "$political ${string(CommonR.string.political_views)}"
        } else {
            ""
        }

        return removeLastComma(racesTemp + speaksTemp + religionTemp + politicalTemp)
    }

    private fun initUserPrefers(user: UserEntity): String {
        // Income is blanked for female users when gender_skips_income is set. Keys 0 and 1 always
        // blank it, and the configured minimum-income key blanks it when
        // income_not_show_least_300000 is set.
        val income = if (boolean__4(CommonR.bool.gender_skips_income) && TypeConfig.getInstance().isFemale(user.gender)) {
            ""
        } else {
            when {
                user.income == 0 || user.income == 1 -> ""
                    boolean__4(CommonR.bool.income_not_show_least_300000) && (user.income == int_(CommonR.integer.minimum_income_key)) -> ""
                else -> {
                    TypeConfig.getInstance().typeIncome.getValueListByKey(user.income).getMultiData()
                        .replace("Prefer not to disclose", "Prefers not to disclose", true)
                }
            }
        }
        // Income key 32 keeps its raw text; other non-empty incomes are wrapped in
        // annual_income_s.
        val incomeTemp = addCommaIfNotEmpty(if (income.isNotEmpty() && user.income != 32) string(CommonR.string.annual_income_s, income) else income)

        val netWorth = if ( boolean__4(CommonR.bool.app_need_net_worth)) {
            // Entries containing the please_ask_me text are dropped before joining. An
            // all-filtered list gives "", so no net worth fragment appears.
            TypeConfig.getInstance().typeNetWorth.getValueListByKey(user.netWorth)
                .filter { !it.contains(string(CommonR.string.please_ask_me), true) }
                .getMultiData()
                .replace("Prefer not to disclose", "Prefers not to disclose", true)
        } else {
            ""
        }
        val netWorthTemp = addCommaIfNotEmpty(if (netWorth.isNotEmpty()) string(CommonR.string._net_worth, netWorth) else netWorth)

        // A non-empty detailOccupation is shown verbatim and the occupation key is ignored.
        val occupationTemp = if (user.detailOccupation.isNullOrEmpty()) {
            addCommaIfNotEmpty(TypeConfig.getInstance().typeOccupation.getValueByKey(user.occupation).let {
                if (it.isNotEmpty())  {
                    // Key 8388608 uses a fixed string, and keys 65536, 262144 and 524288 show the
                    // table text alone. Every other key gets the "Specializes in " prefix.
                    when (user.occupation.toLong()) {
                        8388608L -> { string(CommonR.string.Specializes_in_other_occupation) }
                        65536L, 262144L, 524288L -> {
                            it
                        }
                        else -> {
                            "Specializes in $it"
                        }
                    }
                } else { "" }
            })
        } else {
            addCommaIfNotEmpty(user.detailOccupation)
        }

        // Smoke and drink use different keys for the same wording: "socially" is smoke 2 but drink
        // 1, and "doesn't" is smoke 1 but drink 2. Keys outside 1, 2, 4 and 8 fall back to the
        // table lookup.
        val smokingTemp = addCommaIfNotEmpty(when (user.smoke.toLong()) {
            2L -> { string(CommonR.string.smokes_socially) }
            1L -> { string(CommonR.string.doesnt_smoke) }
            4L -> { string(CommonR.string.smokes_regularly) }
            8L -> { string(CommonR.string.trying_to_quit_smoking) }
            else -> { TypeConfig.getInstance().typeSmoke.getValueListByKey(user.smoke).getMultiData() }
        })
        val drinkTemp = addCommaIfNotEmpty(when (user.drink.toLong()) {
            1L -> { string(CommonR.string.drinks_socially) }
            2L -> { string(CommonR.string.doesnt_drink) }
            4L -> { string(CommonR.string.drinks_regularly) }
            8L -> { string(CommonR.string.trying_to_quit_drinking) }
            else -> { TypeConfig.getInstance().typeDrink.getValueListByKey(user.drink).getMultiData()
            }
        })
        // Keys 1 and 2 both give doesnt_have_children. Any unlisted key gives "", so that fragment
        // is skipped.
        val childTemp = addCommaIfNotEmpty(when(user.haveChildren) {
            32 -> { string(CommonR.string.has_children_live_at_home) }
            128 -> { string(CommonR.string.has_children_live_home_sometimes) }
            64 -> { string(CommonR.string.has_children_live_away_from_home) }
            16 -> { string(CommonR.string.has_children_wants_more) }
            1 -> { string(CommonR.string.doesnt_have_children) }
            2 -> { string(CommonR.string.doesnt_have_children) }
            8 -> { string(CommonR.string.has_adult_children) }
            4 -> { string(CommonR.string.has_one_child) }
            else -> { "" }
        })
        val waantChildTemp = addCommaIfNotEmpty(when(user.wantChildren) {
            2 -> { string(CommonR.string.want_child) }
            4 -> { string(CommonR.string.doesnt_want_children) }
            8 -> { string(CommonR.string.doesnt_want_children_but) }
            1 -> { string(CommonR.string.undecided_if_want_child) }
            else -> { "" }
        })
        // Only keys 1, 2, 4 and 256 give text. The pet fragment is passed through
        // addCommaIfNotEmpty only in the final join.
        val petTemp = when (user.pet.toLong()) {
            1L -> {
                string(CommonR.string.has_pets)
            }
            4L -> {
                string(CommonR.string.doesnt_want_pets)
            }
            2L -> {
                string(CommonR.string.want_pets)
            }
            256L -> {
                string(CommonR.string.no_pets)
            }
            else -> {
                ""
            }
        }

        return removeLastComma(
            incomeTemp +
                    netWorthTemp +
                    occupationTemp +
                    smokingTemp +
                    drinkTemp +
                    childTemp +
                    waantChildTemp +
                    addCommaIfNotEmpty(petTemp)
        )
    }

    private fun initLookingForInfo(user: UserEntity): String {
        // The gender lookup is called with the extra true argument, and the joined result is made
        // plural before joining the other fragments.
        val matchGender = TypeConfig.getInstance().typeGender.getValueListByKey(user.matchGender, true)
        val matchGenderTemp = addCommaIfNotEmpty(matchGender.getMultiData().genderToPlural())

        // The age range is clamped below by the configured minimum, and a max of 0 means the
        // configured maximum. For example, min 25 and max 35 give "<ages> 25 - 35", and equal
        // bounds print a single number.
        val ageMin = user.matchAge.min.coerceAtLeast(int_(CommonR.integer.match_age_min))
        val ageMax = if (user.matchAge.max == 0) {
            int_(CommonR.integer.match_age_max)
        } else {
            user.matchAge.max
        }
        val ageTemp = addCommaIfNotEmpty("${string(CommonR.string.ages)} ${if (ageMin == ageMax) ageMin else "$ageMin - $ageMax"}")

        // Distance is shown only on the logged-in user's own profile. need_kilometers_for_filter
        // picks the distance table used.
        val distanceTemp = if (user.userId == UserManager.getInstance().user?.userId) {
            if (boolean__4(CommonR.bool.need_kilometers_for_filter)) {
                addCommaIfNotEmpty(TypeConfig.getInstance().typeDistance.getValueByKey(user.matchDistance))
            } else {
                // A stored distance of 0 falls back to the saved preference under
                // key_distance_spark_empty, defaulting to 0, before the lookup.
                val matchDistance = if (user.matchDistance == 0L) SharedPreferenceUtil.get("key_distance_spark_empty", 0L) else user.matchDistance
                addCommaIfNotEmpty(TypeConfig.getInstance().typeDistanceSparkIsEmpty.getValueByKey(matchDistance))
            }
        } else {
            ""
        }

        val relation = TypeConfig.getInstance().typeRelation.getValueListByKey(user.relation).getMultiData()
        val relationTemp = addCommaIfNotEmpty(relation)

        // The living-with part is added only when need_match_living_with is set and the lookup is
        // non-empty. It has no trailing separator, so it can only end the string.
        val disability = if (boolean__4(CommonR.bool.need_match_living_with)) {
            val liveWith = TypeConfig.getInstance().typeDisabilityAbbr.getValueListByKey(user.matchDisability)
                .getMultiData()
            if (liveWith.isNotEmpty()) {
                "${string(CommonR.string.my_match_lives_with)} $liveWith"
            } else {
                ""
            }
        } else {
            ""
        }

        // Order is gender, ages, distance, relation, living-with. When living-with is empty,
        // relation's trailing ", " is removed.
        return removeLastComma(matchGenderTemp + ageTemp + distanceTemp + relationTemp + disability)
    }

    /**
     * Null and "" are returned unchanged, so absent fragments add nothing. Otherwise ", " is
     * appended, ready for the next fragment.
     */
    private fun addCommaIfNotEmpty(str: String?): String? {
        return if (!str.isNullOrEmpty()) "$str, " else str
    }

    // Drops the trailing ", " separator left by addCommaIfNotEmpty
    private fun removeLastComma(str: String): String {
        var result = str
        // Checks the second-to-last character. For "a, b, " (length 6) index 4 is ',', so
        // substring(0, 4) gives "a, b".
        if (result.isNotEmpty() && result[result.lastIndex - 1].toString() == ",") {
            result = result.substring(0, result.lastIndex - 1)
        }
        return result
    }
}
