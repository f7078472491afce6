package com.ralrofen.common.manager

import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** The fun-event kinds (loaded from the server at start-up) and the invite sizes. */
class CompanionTypeManager private constructor() {

    companion object {
        val instance: CompanionTypeManager by lazy { CompanionTypeManager() }

        @JvmName("instanceOf")
        fun getInstance(): CompanionTypeManager = instance
    }

    val companionTypeList = mutableListOf<CompanionTypeEntity>()

    /** Invite size key -> label; 0 = no limit. */
    val companionInviteType: Map<Int, String> = linkedMapOf(0 to "Anyone", 1 to "Man", 2 to "Woman", 3 to "Couple", 4 to "Group")

    @JvmName("companionInviteTypeMap")
    fun getCompanionInviteType(): Map<Int, String> = companionInviteType

    fun getCompanionInviteTypePlural(): Map<Int, String> =
        linkedMapOf(0 to "All", 1 to "Men", 2 to "Women", 3 to "Couples", 4 to "Groups")

    fun initCompanionType() {
        ApiService.api.getCompanionTypes().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CompanionTypeEntity>>(success = {
                companionTypeList.clear()
                companionTypeList.addAll(it)
            }))
    }
}
