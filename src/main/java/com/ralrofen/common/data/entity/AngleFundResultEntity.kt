package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The signed-in user's angel fund application, filled in three steps: the company profile
 * ([category], [company_name], [simple_words], [top_reason], [description] and the media [url]:
 * attach id -> address), the project progress ([progress_status], [work_duration_fulltime],
 * [product_usage], [revenue_status]) and the market analysis ([idea_selection_reason],
 * [competitive_advantage], [revenue_strategy]). [status]: 0 under review once all steps are
 * filled, 1 approved, 2 rejected.
 */
data class AngleFundResultEntity(
    var fund_id: String = "",
    var status: Int = 0,
    var category: String = "",
    var company_name: String = "",
    var simple_words: String = "",
    var top_reason: String = "",
    var description: String = "",
    var url: Map<String, String> = emptyMap(),
    var progress_status: String = "",
    var work_duration_fulltime: String = "",
    var product_usage: String = "",
    var revenue_status: String = "",
    var idea_selection_reason: String = "",
    var competitive_advantage: String = "",
    var revenue_strategy: String = "",
) : Serializable
