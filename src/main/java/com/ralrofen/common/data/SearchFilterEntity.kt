package com.ralrofen.common.data

/** The discover search filter. */
data class SearchFilterEntity(
    var locationType: BrowseLocationType = BrowseLocationType.ANYWHERE,
    /** The gender looked for (TypeConfig.typeMatchGender key); 0 = any. */
    var seeking: Long = 0L,
    var minAge: Int = 18,
    var maxAge: Int = 80,
    /** TypeConfig.typeHeight keys; 0 = not set. */
    var minHeight: Int = 0,
    var maxHeight: Int = 0,
    /** Income key; 0 = any. */
    var income: Long = 0L,
    /** Multi-choice filters: the chosen TypeConfig keys added together; 0 = any. */
    var marital: Int = 0,
    var religion: Long = 0L,
    var ethnicity: Long = 0L,
    var smoke: Long = 0L,
    var drink: Long = 0L,
    var children: Long = 0L,
    var bodyType: Long = 0L,
    var livingWith: Long = 0L,
    /** 1 = only users with photos. */
    var photo: Int = 0,
    /** The chosen region (REGION). */
    var country: String = "",
    var countryId: String = "",
    var state: String = "",
    var stateId: String = "",
    var city: String = "",
    var cityId: String = "",
    /** The current location (CURRENT_LOCATION); 0.0 = not known yet. */
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var currentLocationStr: String = "",
    /** Distance key around the current location; 0 = any. */
    var distance: Int = 0,
    /** The chosen sort (its value is the request's "sort"); null = the default order. */
    var filterSortEntity: com.ralrofen.common.data.entity.FilterSortTypeEntity? = null,
) {
    /**
     * The search request's fields for this filter ("find[...]" keys, only the set ones). With
     * [withoutHeight] the height range is left out (callers compare heights on their own).
     */
    fun getMap(withoutHeight: Boolean = false): MutableMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        if (seeking != 0L) map["find[gender]"] = seeking.toString()
        map["find[age]"] = "range:$minAge,$maxAge"
        if (!withoutHeight && minHeight != 0 && maxHeight != 0) map["find[height]"] = "range:$minHeight,$maxHeight"
        if (income != 0L) map["find[income]"] = "gte:$income"
        if (marital != 0) map["find[marital]"] = marital.toString()
        listOf(
            "religion" to religion, "ethnicity" to ethnicity, "smoke" to smoke, "drink" to drink,
            "children" to children, "bodyType" to bodyType, "livingWith" to livingWith,
        ).forEach { (key, value) -> if (value != 0L) map["find[$key]"] = value.toString() }
        if (photo != 0) map["find[photo]"] = photo.toString()
        map["find[locationType]"] = locationType.name.lowercase()
        if (countryId.isNotEmpty()) map["find[countryId]"] = countryId
        if (stateId.isNotEmpty()) map["find[stateId]"] = stateId
        if (cityId.isNotEmpty()) map["find[cityId]"] = cityId
        if (latitude != 0.0 || longitude != 0.0) {
            map["find[lat]"] = latitude.toString()
            map["find[lon]"] = longitude.toString()
        }
        if (distance != 0) map["find[distance]"] = distance.toString()
        filterSortEntity?.value?.takeIf { it.isNotEmpty() }?.let { map["sort"] = it }
        return map
    }
}
