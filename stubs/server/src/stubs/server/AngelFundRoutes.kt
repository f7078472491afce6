package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Angel fund (part of CENTER_MODULE_ROUTES): the bag "angelFunds" holds one application a user
 * (userId -> {fund_id, userId, status, the three steps' fields, url: attachId -> address}), made
 * empty (status 0) when first read. status 0 means under review once all three steps are filled,
 * 1 approved, 2 rejected; the review itself is not the app's part, so only a resubmit sets it (0).
 * Photos and videos are the user's own uploads (the bag "attachments" of upload/file, awsSign).
 */

@Suppress("UNCHECKED_CAST")
private fun funds(c: Call) = c.store.bag("angelFunds") { java.util.concurrent.ConcurrentHashMap<String, Json>() } as MutableMap<String, Json>

private val FUND_FIELDS = listOf("category", "company_name", "simple_words", "top_reason", "description", "progress_status",
    "work_duration_fulltime", "product_usage", "revenue_status", "idea_selection_reason", "competitive_advantage", "revenue_strategy")

private fun myFund(c: Call): Json {
    c.me()
    val userId = c.userId!!
    return funds(c).getOrPut(userId) {
        (FUND_FIELDS.associateWith { "" } + mapOf("fund_id" to "af$userId", "userId" to userId, "status" to 0,
            "url" to LinkedHashMap<String, String>())).toMutableMap()
    }
}

/** The user's application named by the field fund_id. */
private fun ownFund(c: Call): Json = myFund(c).takeIf { it["fund_id"] == c.str("fund_id") }
    ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This application is no longer here.")

/** The non-blank [fields] of the request, or the error naming the first one left empty. */
private fun required(c: Call, vararg fields: String): Map<String, String> = fields.associateWith { name ->
    c.fields[name].orEmpty().trim().ifEmpty { throw ApiError(ErrorCode.UNKNOWN, msg = "Please fill in ${name.replace('_', ' ')}.") }
}

/** attachId -> address of the comma-joined ids in field url: ones the application has, or the user's own uploads. */
private fun media(c: Call, fund: Json): Map<String, String> {
    @Suppress("UNCHECKED_CAST") val had = fund["url"] as Map<String, String>
    val uploads = c.store.bag("attachments") { LinkedHashMap<String, Json>() }
    return c.fields["url"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.associateWith { id ->
        had[id] ?: uploads[id]?.takeIf { it["userId"] == c.userId }?.get("url")?.toString()
        ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Please upload your photo again.")
    }
}

private fun steps(fund: Json, vararg fields: String) = fields.all { fund[it].toString().isNotEmpty() }

internal val ANGEL_FUND_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET angelFund/result" to { c -> myFund(c).let { f -> synchronized(f) { f - "userId" } } },
    "POST angelFund/company" to { c ->
        val fund = ownFund(c)
        val values = required(c, "category", "company_name", "simple_words", "top_reason", "description")
        val url = media(c, fund)
        if (url.size > 4) throw ApiError(ErrorCode.UNKNOWN, msg = "A company profile holds at most 4 photos.")
        synchronized(fund) { fund.putAll(values); fund["url"] = LinkedHashMap(url) }
        mapOf("result" to true)
    },
    "POST angelFund/progress" to { c ->
        val fund = ownFund(c)
        if (!steps(fund, "category")) throw ApiError(ErrorCode.UNKNOWN, msg = "Please fill in the company profile first.")
        val values = required(c, "progress_status", "work_duration_fulltime", "product_usage", "revenue_status")
        synchronized(fund) { fund.putAll(values) }
        mapOf("result" to true)
    },
    "POST angelFund/analysis" to { c ->
        val fund = ownFund(c)
        if (!steps(fund, "category", "progress_status")) throw ApiError(ErrorCode.UNKNOWN, msg = "Please fill in the earlier steps first.")
        val values = required(c, "idea_selection_reason", "competitive_advantage", "revenue_strategy")
        synchronized(fund) { fund.putAll(values) }
        mapOf("result" to true)
    },
    "POST angelFund/resubmit" to { c ->
        val fund = ownFund(c)
        val values = required(c, "category", "company_name", "simple_words", "top_reason", "description", "progress_status",
            "work_duration_fulltime", "product_usage", "idea_selection_reason", "competitive_advantage", "revenue_strategy")
        val url = media(c, fund)
        synchronized(fund) { fund.putAll(values); fund["url"] = LinkedHashMap(url); fund["status"] = 0 }
        mapOf("result" to true)
    },
)
