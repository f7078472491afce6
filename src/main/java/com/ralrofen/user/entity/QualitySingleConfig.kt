package com.ralrofen.user.entity

/** The texts of one quality-single category's form (assets/quality_single_text.json). */
data class QualitySingleConfig(
    var categoryId: Int = 0,
    var titleName: String = "",
    var titleHint: String = "",
    var contentName: String? = null,
    var contentHint: String? = null,
    var photoTitle: String = "",
    var photoDesc: String? = null,
    var linkTitle: String? = null,
    var linkHint: String? = null,
)
