package com.ralrofen.common.manager

import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil

/** The fun-event kinds (loaded from the server at start-up) and the invite sizes. */
class CompanionTypeManager private constructor() {

    companion object {
        private const val KEY_COMPANION_SEARCH_TYPE = "KEY_COMPANION_SEARCH_TYPE"

        val instance: CompanionTypeManager by lazy { CompanionTypeManager() }

        @JvmName("instanceOf")
        fun getInstance(): CompanionTypeManager = instance
    }

    val companionTypeList = mutableListOf<CompanionTypeEntity>()

    /** Invite size key -> label; 0 = no limit. */
    val companionInviteType: Map<Int, String> = linkedMapOf(0 to "Anyone", 1 to "Man", 2 to "Woman", 3 to "Couple", 4 to "Group")

    @JvmName("companionInviteTypeMap")
    fun getCompanionInviteType(): Map<Int, String> = companionInviteType

    /** The event list's search types: 3 is my own events (as 4 and 5, my attending and past ones), so no Couples or Groups. */
    fun getCompanionInviteTypePlural(): Map<Int, String> =
        linkedMapOf(0 to "All", 1 to "Men", 2 to "Women", 3 to "My events")

    /**
     * The invite-size filter of the fun-event list (key = label, value = the invite size key of
     * [getCompanionInviteTypePlural]); kept across launches, "All" when none was chosen.
     */
    val companionSearchType: FilterSortTypeEntity
        get() {
            val value = SharedPreferenceUtil.get(KEY_COMPANION_SEARCH_TYPE, "0")
            val label = getCompanionInviteTypePlural()[value.toIntOrNull() ?: 0] ?: "All"
            return FilterSortTypeEntity(label, value)
        }

    @JvmName("companionSearchTypeOf")
    fun getCompanionSearchType(): FilterSortTypeEntity = companionSearchType

    fun saveCompanionSearchType(entity: FilterSortTypeEntity) {
        SharedPreferenceUtil.put(KEY_COMPANION_SEARCH_TYPE, entity.value)
    }

    fun initCompanionType() {
        ApiService.api.getCompanionTypes().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CompanionTypeEntity>>(success = {
                companionTypeList.clear()
                companionTypeList.addAll(it)
            }))
    }
}
