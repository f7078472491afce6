/*
 * Builds one profile card that lists label/value rows for a user, where the item (the strings "33"
 * to "36") chooses the section: basic info, more information, lifestyle or match preferences. In
 * convert, the matching init method sets the title and fills a fresh list of ProfileUserInfoEntity
 * rows, one row for each field whose resolved text is not blank. Most raw codes on UserEntity
 * become text through TypeConfig tables, with getMultiData joining multi-value lookups. Some codes
 * are overridden by fixed string resources, and some rows appear only when boolean resource flags
 * allow. An empty list collapses the card to zero height, and the per-section expand state lives
 * in the parent adapter's viewAllStatusMap.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ProfileUserInfoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.genderToSingular
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import com.ralrofen.common.R as CommonR
import kotlin.math.max

/**
 * Provider for one row type of the profile list; it reads the user from the owning adapter rather
 * than from the bound item, which only selects the section.
 */
class UserInfoListProvider : BaseItemProvider<Any>() {
    override val layoutId = R.layout.item_profile_user_list
    /**
     * The section keys handled in convert are strings, while this view type is the integer 33.
     */
    override val itemViewType = "33".toInt() //基础信息

    /**
     * Lazy so the cast runs on first bind, after the provider is attached to its adapter; a
     * different adapter type throws ClassCastException.
     */
    private val userBaseAdapter by lazy {
        getAdapter() as UserProfileBaseAdapter
    }


    /**
     * Rebuilds the whole section on every bind: new row list, new inner adapter and a new click
     * handler, so nothing from a recycled holder carries over.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {

        val userEntity = userBaseAdapter.user
        val tvTitle = helper.getView<TextView>(R.id.tv_title)
        val recyclerView = helper.getView<RecyclerView>(R.id.recycler_info)
        val groupViewAll = helper.getView<Group>(R.id.group_line)
        val tvViewAll = helper.getView<TextView>(R.id.tv_view_all)


        val infoList = mutableListOf<ProfileUserInfoEntity>()
        // An item outside "33" to "36" leaves infoList empty, so the else branch below hides the
        // card.
        when (item) {
            "33" -> {
                initBasicList(userEntity, tvTitle, infoList)
            }
            "34" -> {
                initMoreInformationList(userEntity, tvTitle, infoList)

            }
            "35" -> {
                initLifeStyleList(userEntity, tvTitle, infoList)

            }
            "36" -> {
                initPreferencesList(userEntity, tvTitle, infoList)

            }
        }

        // The height is set in both branches because holders are recycled; a holder that was
        // collapsed to 0 must be restored to WRAP_CONTENT.
        if (infoList.isNotEmpty()) {
            //显示该模块
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Casts to UserProfileAdapter here, whereas userBaseAdapter casts to
            // UserProfileBaseAdapter; both casts must hold for the same adapter instance.
            val profileAdapter = getAdapter() as UserProfileAdapter
            val status = profileAdapter.viewAllStatusMap
            // The stored value has three states: missing (null), false or true.
            val expandStatus = status[item as String]

            val adapter = ProfileUserInfoListAdapter()
            // Only an explicit false in the map limits the rows to showOnlyCount. A missing entry
            // (null) or true shows the full list.
            adapter.showOnlyCount = expandStatus == false
            //描述列表
            adapter.setList(infoList)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = adapter

            // The group's visibility is reset through visible(false) on each bind, before the
            // click handler is attached.
            groupViewAll.visible(false)
            clicks(listOf(tvViewAll)) {
                // Writing true into the shared map keeps the section expanded when this card is
                // rebound later, for example after scrolling.
                status[item as String] = true
                adapter.showOnlyCount = false
                groupViewAll.gone()
            }
            // The view-all label is formatted with the total row count, for example 7 rows gives
            // label_view_all with 7.
            tvViewAll.text = string(R.string.label_view_all, infoList.size)

        } else {
            //不显示该模块
            helper.itemView.layoutParams.height = 0

        }
    }

    /**
     * 我的Preferences 信息
     */
    private fun initPreferencesList(
        userEntity: UserEntity,
        tvTitle: TextView,
        infoList: MutableList<ProfileUserInfoEntity>,
    ) {

        tvTitle.text = string(CommonR.string.label_my_preferences)

        //性别 【 WHAT’S YOUR TARGET ，
        val genderValue = TypeConfig.instance.typeGender.getValueListByKey(userEntity.matchGender, true)

        // getMultiData joins the looked-up gender values into one string; the result is passed
        // through genderToSingular before it is shown.
        val genderTarget = getMultiData(genderValue)

        //年龄 WHAT’S YOUR AGE RANGE?
        val ageMin = max(userEntity.matchAge.min, int(CommonR.integer.match_age_min))
        // A stored max of 0 means none was set, so the resource maximum is used. The minimum is
        // never below the resource minimum, because max() lifts smaller values.
        val ageMax =
            if (userEntity.matchAge.max != 0) userEntity.matchAge.max else int(CommonR.integer.match_age_max)
        // For example, min 25 and max 25 gives "25", while min 20 and max 35 gives "20 - 35". The
        // result is never blank, so this row is always added.
        val ageRange = if (ageMin == ageMax) "$ageMin" else "$ageMin - $ageMax"

        //DISTANCE
        val distanceValue =
            if (!boolean(CommonR.bool.need_kilometers_for_filter)) {

                // Without the kilometre flag, a zero distance falls back to the value saved under
                // key_distance_spark_empty (default 0). It is then resolved through the
                // typeDistanceSparkIsEmpty table instead of typeDistance.
                val matchDistanceData: Long =
                    if (userEntity.matchDistance == 0L) SharedPreferenceUtil.get("key_distance_spark_empty", 0L) else userEntity.matchDistance
                TypeConfig.instance.typeDistanceSparkIsEmpty.getValueByKey(matchDistanceData)

            } else {

                val matchDistanceData = userEntity.matchDistance
                TypeConfig.instance.typeDistance.getValueByKey(matchDistanceData)

            }


        //LOOKING FOR 【 FILTER MATCHES BY RELATIONSHIP GOAL 】
        val lookingForTypes = TypeConfig.instance.typeRelation.getValueListByKey(userEntity.relation)
        val lookingFor = getMultiData(lookingForTypes)

        // genderToSingular is called twice, once for the check and once for the value; the shown
        // row uses the second result.
        if (genderToSingular(genderTarget).isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_gender),
                    genderToSingular(genderTarget)
                )
            )
        }

        if (ageRange.isNotBlank()) {
            infoList.add(ProfileUserInfoEntity(string(CommonR.string.label_age_range), ageRange))
        }

        if (distanceValue.isNotBlank()) {
            infoList.add(ProfileUserInfoEntity(string(CommonR.string.label_distance), distanceValue))
        }
        if (lookingFor.isNotBlank()) {
            infoList.add(ProfileUserInfoEntity(string(CommonR.string.label_looking_for_title), lookingFor))
        }

        //希望与我一起生活的有无残疾的人, 需要就添加到infoList中
        if (boolean(CommonR.bool.need_match_living_with)) {
            // This reads matchDisability, a separate field from the disability field used for the
            // lifestyle living-with row.
            val matchLivingWithValue =
                TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(userEntity.matchDisability)
            val matchLivingWith = getMultiData(matchLivingWithValue)
            if (matchLivingWith.isNotBlank()) {
                infoList.add(ProfileUserInfoEntity(string(CommonR.string.match_lives_with), matchLivingWith))
            }
        }

    }


    /**
     * 我的生活风格LIFESTYLE
     */
    private fun initLifeStyleList(
        it: UserEntity,
        tvTitle: TextView,
        infoList: MutableList<ProfileUserInfoEntity>,
    ) {
        // The values are resolved first and appended afterwards in a fixed order, so religion is
        // computed here but listed last.
        tvTitle.text = string(CommonR.string.label_lifestyle)

        //smoking
        val smokingText = initSmoking(it)

        //DRINKING
        val drinkingText = initDrink(it)

        //HAVE PETS
        var pets: String = ""
        // Only the pet codes 1, 2, 4 and 256 produce text; any other value leaves pets empty, so
        // no row is added.
        if (it.pet == 1) {
            pets = string(CommonR.string.has_pets)
        } else if (it.pet == 2) {
            pets = string(CommonR.string.want_pets)
        } else if (it.pet == 4) {
            pets = string(CommonR.string.doesnt_want_pets)
        } else if (it.pet == 256) {
            pets = string(CommonR.string.no_pets)
        }

        //POLITICAL BELIEFS
        var political = ""
        val values =
            TypeConfig.instance.typePolitical.getValueByKey(it.politicalBelief)
        if (values.isNotEmpty()) {
            // A non-empty lookup gets a space and the political_views string appended, for example
            // "X" becomes "X " followed by that string.
            political = "$values " + string(CommonR.string.political_views)
        }


        //RELIGION
        val values1: String = TypeConfig.instance.typeReligion.getValueByKey(it.religion)
        var religion = values1
        // Key 131072 replaces the table text with the other_religion resource.
        if (it.religion == 131072) {
            religion = string(CommonR.string.other_religion)
        }


        if (smokingText.isNotBlank()) {

            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_smoking),
                    smokingText
                )
            )
        }

        if (drinkingText.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_drinking),
                    drinkingText
                )
            )
        }

        if (pets.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_have_pets),
                    pets
                )
            )
        }

        if (political.isNotBlank()) {
            infoList.add(

                ProfileUserInfoEntity(
                    string(CommonR.string.label_political_beliefs),
                    political
                )
            )
        }

        //LIVING WITH
        if (boolean(CommonR.bool.need_living_with)) {
            // The living-with text comes from UserHelper using the disability code. An empty
            // result adds no row.
            val s: String = UserHelper.getLivingWithValue(it.disability)

            if (s.isNotEmpty()) {
                infoList.add(
                    ProfileUserInfoEntity(
                        string(CommonR.string.label_living_with),
                        s
                    )
                )
            }
        }


        //POSITIVE SINCE
        if (boolean(CommonR.bool.need_living_with)) {
            // This block is controlled by the need_living_with flag, the same flag as the
            // living-with row above.
            val positiveSinceData = TypeConfig.instance.typePositiveSince.getValueByKey(it.positiveSince)
            var positiveSinceValue: String = positiveSinceData
            // A value of -2 shows the label_when_diagnosed text instead of the table text.
            if (it.positiveSince == -2L) {
                positiveSinceValue = string(CommonR.string.label_when_diagnosed)
            }
            // A value of 0 adds no row even if the table returns text for key 0.
            if (positiveSinceValue.isNotBlank() && it.positiveSince != 0L) {
                infoList.add(
                    ProfileUserInfoEntity(
                        string(CommonR.string.label_positive_since),
                        positiveSinceValue
                    )
                )
            }
        }



        //RECEIVED HPV VACCINE
        if (boolean(CommonR.bool.is_show_hpv_vaccine)) {
            // The value is looked up from receivedGardasilVaccine and is shown only when
            // is_show_hpv_vaccine is set.
            val positiveSinceData =
                TypeConfig.instance.typeReceivedHpv.getValueByKey(it.receivedGardasilVaccine)
            if (positiveSinceData.isNotBlank()) {
                infoList.add(
                    ProfileUserInfoEntity(
                        string(CommonR.string.label_received_hpv_vaccine),
                        positiveSinceData
                    )
                )
            }
        }


        //RELIGION
        if (religion.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_religion),
                    religion
                )
            )
        }
    }

    /**
     * The codes 1, 2, 4 and 8 map to fixed strings. Any other value, including 0, is resolved
     * through the typeDrink list and joined with getMultiData.
     */
    private fun initDrink(user: UserEntity): String {
        var drinkingText = ""
        if (user.drink == 1) {
            drinkingText = string(CommonR.string.drinks_socially)
        } else if (user.drink == 2) {
            drinkingText = string(CommonR.string.doesnt_drink)
        } else if (user.drink == 4) {
            drinkingText = string(CommonR.string.drinks_regularly)
        } else if (user.drink == 8) {
            drinkingText = string(CommonR.string.trying_to_quit_drinking)
        } else {
            val drinkValue =
                TypeConfig.instance.typeDrink.getValueListByKey(user.drink)
            drinkingText = getMultiData(drinkValue)
        }
        return drinkingText
    }

    /**
     * Same scheme as initDrink with a different code order: here code 1 means doesnt_smoke, while
     * for drink code 2 means doesnt_drink.
     */
    private fun initSmoking(user: UserEntity): String {
        var smoking = ""
        if (user.smoke == 1) {
            smoking = string(CommonR.string.doesnt_smoke)
        } else if (user.smoke == 2) {
            smoking = string(CommonR.string.smokes_socially)
        } else if (user.smoke == 4) {
            smoking = string(CommonR.string.smokes_regularly)
        } else if (user.smoke == 8) {
            smoking = string(CommonR.string.trying_to_quit_smoking)
        } else {
            val smokeValue =
                TypeConfig.instance.typeSmoke.getValueListByKey(user.smoke)
            smoking = getMultiData(smokeValue)
        }
        return smoking
    }

    private fun initMoreInformationList(
        it: UserEntity,
        tvTitle: TextView,
        infoList: MutableList<ProfileUserInfoEntity>,
    ) {
        tvTitle.text = string(CommonR.string.label_more_info)

        // BODY TYPE
        var bodyTypeString = string(CommonR.string.Average)
        // bodyTypeString first holds the Average text only as a comparison value; it is
        // overwritten with the joined lookup at the end.
        val listTypeBody =
            TypeConfig.instance.typeBody.getValueListByKey(it.body)
        var s22 = getMultiData(listTypeBody)
        if (s22.isNotEmpty()) {
            // A joined value that equals the Average string is wrapped in the s_build format;
            // other values pass through unchanged.
            if (s22 == bodyTypeString) {
                s22 = string(CommonR.string.s_build, s22)
            }
        }
        bodyTypeString = s22

        //EYES COLOR
        var eyesString = ""

        val listTypeEye =
            TypeConfig.instance.typeEye.getValueListByKey(it.eyes)

        val s21 = getMultiData(listTypeEye)

        // addCommaIfNotEmpty returns its input unchanged in both branches, so eyesString equals
        // s21.
        eyesString = addCommaIfNotEmpty(s21)


        //HAIR COLOR
        var hairString = ""


        val hairList = TypeConfig.instance.typeHair.getValueListByKey(it.hair)
        val s2 = getMultiData(hairList)
        hairString = addCommaIfNotEmpty(s2)


        //ASTROLOGICAL SIGN
        var signString = ""
        val serviceList =
            TypeConfig.instance.typeSign.getValueListByKey(it.sign)
        signString = getMultiData(serviceList)


        //EDUCATION
        var educationString = ""
        val educationData: String =
            TypeConfig.instance.typeEducation.getValueByKey(it.education)
        educationString = educationData
        // Key 256 replaces the education table text with the other_education resource.
        if (it.education == 256) {
            educationString = string(CommonR.string.other_education)
        }

        //SCHOOL
        val school = it.school


        //HAVE CHILDREN
        val initHaveChildren = initHaveChildren(it)


        //ETHNICITY
        var ethnicityString = ""

        val ethnicityData: String =
            TypeConfig.instance.typeEthnicity.getValueByKey(it.ethnicity)
        ethnicityString = ethnicityData
        // Key 2048 replaces the ethnicity table text with the other_races resource.
        if (it.ethnicity == 2048) {
            ethnicityString = string(CommonR.string.other_races)
        }

        //WANT CHILDREN
        val initWantChildren = initWantChildren(it)

        if (bodyTypeString.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_body_type),
                    bodyTypeString
                )
            )
        }

        if (eyesString.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_eyes_color),
                    eyesString
                )
            )
        }

        if (hairString.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_hair_color),
                    hairString
                )
            )
        }

        if (signString.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_astrological_sign),
                    signString
                )
            )
        }

        if (educationString.isNotBlank()) {

            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_education),
                    educationString
                )
            )
        }
        // The school text is taken from the user as stored; only a blank value is skipped.
        if (school.isNotBlank()) {
            infoList.add(ProfileUserInfoEntity(string(CommonR.string.label_school), school))
        }

        if (initHaveChildren.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_have_children),
                    initHaveChildren
                )
            )
        }

        if (initWantChildren.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_want_children),
                    initWantChildren
                )
            )
        }

        if (ethnicityString.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_ethnicity),
                    ethnicityString
                )
            )
        }
    }

    /**
     * 是否想要孩子
     */
    private fun initWantChildren(user: UserEntity): String {
        // Only the codes 1, 2, 4 and 8 map to text; any other value returns "", and no row is
        // added.
        return when(user.wantChildren) {
            1 -> string(CommonR.string.undecided_if_want_child)
            2 -> string(CommonR.string.want_child)
            4 -> string(CommonR.string.doesnt_want_children)
            8 -> string(CommonR.string.doesnt_want_children_but)
            else -> ""
        }
    }

    /**
     * 是否有孩子
     */
    private fun initHaveChildren(user: UserEntity): String {
        // Codes 1 and 2 both map to doesnt_have_children; codes outside 1 to 128 return "".
        return when(user.haveChildren) {
            1 -> string(CommonR.string.doesnt_have_children)
            2 -> string(CommonR.string.doesnt_have_children)
            4 -> string(CommonR.string.has_one_child)
            8 -> string(CommonR.string.has_adult_children)
            16 -> string(CommonR.string.has_children_wants_more)
            32 -> string(CommonR.string.has_children_live_at_home)
            64 -> string(CommonR.string.has_children_live_away_from_home)
            128 -> string(CommonR.string.has_children_live_home_sometimes)
            else -> ""
        }
    }

    /**
     * 基础信息列表
     */
    private fun initBasicList(
        it: UserEntity,
        tvTitle: TextView,
        infoList: MutableList<ProfileUserInfoEntity>,
    ) {
        // The basic section resolves height, occupation, sexuality, income, net worth, marital
        // status and languages, then appends them in that order.
        tvTitle.text = string(CommonR.string.label_my_basic)
        //HEIGHT
        val heightData: String = TypeConfig.instance.typeHeight.getValueByKey(it.height)
        val heightString = heightData


        //OCCUPATION
        val occupationString = if (it.detailOccupation.isNullOrEmpty()) {
            // The table is consulted only when detailOccupation is null or empty; otherwise that
            // free text is shown as given.
            val occupationData: String =
                TypeConfig.instance.typeOccupation.getValueByKey(it.occupation)
            val occupationData1 = if (occupationData.isNotEmpty()) {
                // Only key 8388608, and only when its lookup is non-empty, changes the text, to
                // Specializes_in_other_occupation. Every other branch yields occupationData.
                if (it.occupation == 8388608) {

                    string(CommonR.string.Specializes_in_other_occupation)

                } else if (it.occupation == 65536) {

                    occupationData
                } else if (it.occupation >= 262144L) {

                    if (it.occupation == 262144) {
                        occupationData
                    } else {
                        occupationData
                    }
                } else {
                    occupationData
                }

            } else {
                occupationData
            }
            occupationData1
        } else {
            it.detailOccupation

        }


        //SEXUALITE
        var sexuString = ""
        // A sexuality of 20 gives no row. Other values are shown only when is_bc_genders is set.
        if (it.sexuality == 20L) {
            sexuString = ""
        } else {
            if (boolean(CommonR.bool.is_bc_genders)) {
                val sexualityData: String =
                    TypeConfig.instance.typeSexuality.getValueByKey(it.sexuality)
                sexuString = sexualityData
                sexuString = addCommaIfNotEmpty(sexuString)
            }
        }


        //INCOME
        val incomeValue = if (boolean(CommonR.bool.gender_skips_income) && TypeConfig.instance.isFemale(it.gender)) {

            ""

        } else if (it.income == 0 || it.income == 1) {

            ""

        } else if (boolean(CommonR.bool.income_not_show_least_300000)) {

            // With income_not_show_least_300000 set, incomes below minimum_income_certified are
            // hidden, except code 9, which is still looked up.
            if (it.income < int(CommonR.integer.minimum_income_certified) && it.income != 9) {

                ""

            } else {
                val listTypeEye =
                    TypeConfig.instance.typeIncome.getValueListByKey(it.income)

                // The replace ignores case and changes every occurrence, so "prefer not to
                // disclose" also becomes "Prefers not to disclose".
                getMultiData(listTypeEye).replace(
                    "Prefer not to disclose",
                    "Prefers not to disclose",
                    true
                )
            }

        } else {
            // This is the fallback when no income flag applies. Codes 0 and 1 were already blanked
            // in the earlier branch.
            val listTypeEye =
                TypeConfig.instance.typeIncome.getValueListByKey(it.income)

            getMultiData(listTypeEye).replace(
                "Prefer not to disclose",
                "Prefers not to disclose",
                true
            )
        }


        //RELATIONSHIP STATUS
        val marryValue: String = getMultiData(
            TypeConfig.instance.typeMarital.getValueListByKey(it.marital)
        )


        //NET WORTH
        val values1 = TypeConfig.instance.typeNetWorth.getValueListByKey(it.netWorth)
        // Drops every net-worth entry that contains the please_ask_me text, ignoring case. The
        // filter runs even when app_need_net_worth is off.
        val filteredList = ArrayList<String>()
        for (i in values1.indices) {
            if (!values1[i].contains(string(CommonR.string.please_ask_me), true)) {
                filteredList.add(values1[i])
            }
        }

        val netWorthValue =
            if (boolean(CommonR.bool.app_need_net_worth)) {

                // A value below minimum_networth_certified or equal to 13 shows nothing, even with
                // the flag on.
                if (it.netWorth < int(CommonR.integer.minimum_networth_certified) || it.netWorth == 13L) {

                    ""
                } else {

                    getMultiData(filteredList).replace(
                        "Prefer not to disclose",
                        "Prefers not to disclose",
                        true
                    )
                }
            } else {

                ""
            }


        //LANGUAGES
        val values = TypeConfig.instance.typeLanguage.getValueListByKey(it.language)
        val list = ArrayList<String>()
        // Copied into a mutable list so that the last entry can be swapped without touching the
        // lookup result.
        list.addAll(values)
        if (list.isNotEmpty()) {
            // values.size equals list.size here, so this checks the last entry. For example,
            // ["English", Other] becomes ["English", other_languages].
            if (list[values.size - 1] == string(CommonR.string.Other)) {
                // remove() deletes the first element equal to Other; when Other appears only at
                // the end, that is the last entry.
                list.remove(string(CommonR.string.Other))
                list.add(string(CommonR.string.other_languages))
            }
        }

        var languageValue = getMultiData(list)
        languageValue = addCommaIfNotEmpty(languageValue)


        if (heightString.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_height),
                    heightString
                )
            )
        }

        // occupationString is nullable because detailOccupation is, so isNullOrBlank is used here
        // instead of isNotBlank.
        if (!occupationString.isNullOrBlank()) {
            infoList.add(
                (ProfileUserInfoEntity(
                    string(CommonR.string.label_occupation),
                    occupationString
                ))
            )
        }

        if (sexuString.isNotBlank()) {
            infoList.add(
                (ProfileUserInfoEntity(
                    string(CommonR.string.label_sexuality),
                    sexuString
                ))
            )
        }

        if (incomeValue.isNotBlank()) {
            infoList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_income),
                    incomeValue
                )
            )
        }
        if (netWorthValue.isNotBlank()) {
            infoList.add(
                (ProfileUserInfoEntity(
                    string(CommonR.string.label_net_worth),
                    netWorthValue
                ))
            )
        }
        if (marryValue.isNotBlank()) {
            infoList.add(
                (ProfileUserInfoEntity(
                    string(CommonR.string.label_relationship_status),
                    marryValue
                ))
            )
        }
        if (languageValue.isNotBlank()) {
            infoList.add(
                (ProfileUserInfoEntity(
                    string(CommonR.string.label_languages),
                    languageValue
                ))
            )
        }
    }

    /**
     * Both branches return value unchanged, so callers get back exactly the string they pass in.
     */
    private fun addCommaIfNotEmpty(value: String): String {
        return if (value.isNotEmpty()) {
            value
        } else value
    }

}
