package com.ralrofen.common.data.entity

import com.ralrofen.common.data.config.TypeEntityList

/**
 * The server's option lists (GET user/profileOption). Each list is named like the user field it
 * describes ({"isBinary": .., "data": [{"key": .., "value": ..}]}); a list the server leaves out
 * is null.
 */
data class ProfileOptionEntity(
    var topicBackground: List<TopicCoverEntity> = emptyList(),
    var gender: TypeEntityList? = null,
    var matchGender: TypeEntityList? = null,
    var income: TypeEntityList? = null,
    var height: TypeEntityList? = null,
    var body: TypeEntityList? = null,
    var marital: TypeEntityList? = null,
    var religion: TypeEntityList? = null,
    var ethnicity: TypeEntityList? = null,
    var smoke: TypeEntityList? = null,
    var drink: TypeEntityList? = null,
    var haveChildren: TypeEntityList? = null,
    var wantChildren: TypeEntityList? = null,
    var education: TypeEntityList? = null,
    var occupation: TypeEntityList? = null,
    var relation: TypeEntityList? = null,
    var disability: TypeEntityList? = null,
    var disabilityAbbr: TypeEntityList? = null,
    var sexuality: TypeEntityList? = null,
    var pets: TypeEntityList? = null,
    var sign: TypeEntityList? = null,
    var hair: TypeEntityList? = null,
    var eye: TypeEntityList? = null,
    var language: TypeEntityList? = null,
    var political: TypeEntityList? = null,
    var netWorth: TypeEntityList? = null,
    var receivedHpv: TypeEntityList? = null,
    var positiveSince: TypeEntityList? = null,
    var music: TypeEntityList? = null,
    var interest: TypeEntityList? = null,
    var interestShort: TypeEntityList? = null,
    var personality: TypeEntityList? = null,
    var personalityShort: TypeEntityList? = null,
    var biPrivacyGender: TypeEntityList? = null,
    var deleteAccountReason: TypeEntityList? = null,
    var distance: TypeEntityList? = null,
    var filterDistance: TypeEntityList? = null,
    /** The moment hashtags offered when posting (key = tag id, value = "#tag"). */
    var hashtags: List<com.ralrofen.common.data.config.TypeEntity> = emptyList(),
)
