package com.ralrofen.common.data.entity

/**
 * One choice of a sort/filter list: [key] is the label shown (and the choice's identity in the
 * lists), [value] what is sent to the server. [needGold] marks a choice only gold members may use,
 * [myPost] the "my posts" choice, [isFilter] a choice that filters rather than sorts, [isDefault]
 * the choice used when none is stored, [type] a list kind sent with it.
 */
data class FilterSortTypeEntity(
    var key: String = "",
    var value: String = "",
    var needGold: Boolean = false,
    var myPost: Boolean = false,
    var isFilter: Boolean = false,
    var isDefault: Boolean = false,
    /** "subscribe" = the caller's saved posts rather than a sort. */
    var type: String = "",
)
