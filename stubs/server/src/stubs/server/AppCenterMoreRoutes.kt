package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/** Career stories: {id, userId, jobName, companyName, jobStartDate, jobEndDate, jobDescription, isHighlight}. */
private fun vitae(c: Call) = c.store.bag("vitae") { mutableListOf<Json>() }

/**
 * Matches year-month-day with a one- or two-digit month and day, so "2020-3-15" passes;
 * vitaeFields then compares only the year and the month.
 */
private val VITAE_DATE = Regex("""\d{4}-\d{1,2}-\d{1,2}""")

/** The "experience[...]" fields of a career story request, checked. */
private fun vitaeFields(c: Call): Map<String, String> {
    // Keeps only fields named experience[name], keyed by the name and trimmed:
    // "experience[jobName]" becomes "jobName". Any other field is dropped, and when a name
    // repeats, toMap keeps the last one.
    val data = c.fields.mapNotNull { (k, v) -> Regex("""experience\[(\w+)]""").matchEntire(k)?.let { it.groupValues[1] to v.trim() } }.toMap()
    val start = data["jobStartDate"].orEmpty()
    val end = data["jobEndDate"].orEmpty()
    if (!VITAE_DATE.matches(start) || !VITAE_DATE.matches(end)) throw ApiError(ErrorCode.UNKNOWN, msg = "Please choose the start and end years.")
    // The destructuring takes the first two parts, year and month; the day is not used.
    val (startYear, startMonth) = start.split("-").map { it.toInt() }
    val (endYear, endMonth) = end.split("-").map { it.toInt() }
    // Turns each date into a count of months: a start of 2020-3 gives 24243 and an end of 2019-12
    // gives 24240, so that pair is rejected. A story that starts and ends in the same month
    // passes.
    if (endYear * 12 + endMonth < startYear * 12 + startMonth) throw ApiError(ErrorCode.UNKNOWN, msg = "The end date is before the start date.")
    // The length is counted after the trim done in the line that builds the map.
    if (data["jobDescription"].orEmpty().length < 50) throw ApiError(ErrorCode.UNKNOWN, msg = "Write at least 50 characters about this job.")
    return data
}

/**
 * Writes into the given row in place and returns it, so save fills a new row and update rewrites a
 * stored one. It leaves id and userId unchanged, and only "1" makes isHighlight 1.
 */
private fun vitaeRow(data: Map<String, String>, row: Json): Json = row.apply {
    this["jobName"] = data["jobName"].orEmpty(); this["companyName"] = data["companyName"].orEmpty()
    this["jobStartDate"] = data["jobStartDate"]; this["jobEndDate"] = data["jobEndDate"]
    this["jobDescription"] = data["jobDescription"]; this["isHighlight"] = if (data["isHighlight"] == "1") 1 else 0
}

/** STD types of the anonymous Q&A: id, word (shown), name (sent back as the list's type). */
private val STD_TYPES = listOf(
    "0" to "All Types of STDs", "1" to "Herpes", "2" to "HPV", "3" to "Chlamydia", "4" to "Gonorrhea", "5" to "HIV", "6" to "Other STD",
).map { (id, word) -> mapOf("id" to id, "word" to word, "name" to word.lowercase().replace(' ', '_')) }

/** Questions: questionId, authorId, typeId, title, desc, created, voters. */
private fun stdQuestions(c: Call) = c.store.bag("stdQuestions") { mutableListOf<Json>() }

/** Answers: answerId, questionId, authorId, content, anonymously, aiReply, created, voters. */
private fun stdAnswers(c: Call) = c.store.bag("stdAnswers") { mutableListOf<Json>() }

/**
 * Formats epoch milliseconds with US month names, such as "Mar 5, 2021", in the JVM's default time
 * zone.
 */
private fun postedDate(created: Long) = java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.US).format(java.util.Date(created))

/**
 * Every question and answer row created in this file stores a MutableSet under "voters".
 */
@Suppress("UNCHECKED_CAST")
private fun voters(row: Json) = row["voters"] as MutableSet<String>

/**
 * The lookup runs under the list's lock. A question whose author is blocked in either direction
 * gets the same "no longer exists" error as a missing one.
 */
private fun stdQuestion(c: Call): Json = synchronized(stdQuestions(c)) { stdQuestions(c).firstOrNull { it["questionId"] == c.str("questionId") } }
    ?.takeIf { !blocked(c, it["authorId"]) } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This question no longer exists.")

/** The address my upload [attachId] (upload/file) is served at. */
private fun uploadUrl(c: Call, attachId: String) = c.store.bag("attachments") { LinkedHashMap<String, Json>() }[attachId]?.get("url")?.toString().orEmpty()

/**
 * Checks the pair both ways in c.store.blocks. The other id goes through toString, so a null id is
 * compared as "null".
 */
private fun blocked(c: Call, other: Any?) = (c.userId to other.toString()) in c.store.blocks || (other.toString() to c.userId) in c.store.blocks

/**
 * Gives the answers that feed the count, the details screen and the myAnswer filter, so answers by
 * blocked users drop out of all three.
 */
private fun visibleAnswers(c: Call, questionId: Any?): List<Json> =
    synchronized(stdAnswers(c)) { stdAnswers(c).filter { it["questionId"] == questionId && !blocked(c, it["authorId"]) } }

/** A question as the list and the details screen read it. */
private fun stdQuestionOut(c: Call, q: Json): Json {
    // Question add accepts only type ids from STD_TYPES other than "0", so every question stored
    // here finds its type.
    val type = STD_TYPES.first { it["id"] == q["typeId"] }
    // Both values are sent twice, under the old names votedStatus and questionVotedCnt and under
    // liked and voteCnt.
    val liked = if (c.userId in voters(q)) "1" else "0"
    val votes = voters(q).size.toString()
    return mutableMapOf(
        "questionId" to q["questionId"], "authorId" to q["authorId"], "stdType" to type["word"], "stdName" to type["name"],
        "questionTitle" to q["title"], "questionDesc" to q["desc"], "postedDate" to postedDate(q["created"] as Long),
        "answerCnt" to visibleAnswers(c, q["questionId"]).size.toString(),
        "votedStatus" to liked, "questionVotedCnt" to votes, "liked" to liked, "voteCnt" to votes,
    )
}

private fun stdAnswerOut(c: Call, a: Json): Json {
    // For an anonymous answer the name and avatar are blank, but authorId is still sent.
    val anonymous = a["anonymously"] == "1"
    // An author id that is not in c.store.users, such as the AI reply's empty id, gives an empty
    // map, so the name and avatar become "".
    val author = c.store.users[a["authorId"].toString()].orEmpty()
    return mutableMapOf(
        "answerId" to a["answerId"], "authorId" to a["authorId"], "answer" to a["content"], "postedDate" to postedDate(a["created"] as Long),
        "userName" to if (anonymous) "" else (author["username"] ?: ""), "avatar" to if (anonymous) "" else (author["avatar"] ?: ""),
        "anonymously" to a["anonymously"], "aiReply" to a["aiReply"], "isCounselor" to "0",
        "liked" to if (c.userId in voters(a)) "1" else "0", "voteCnt" to voters(a).size.toString(),
    )
}

private fun stdVote(c: Call, row: Json): Json {
    val set = voters(row)
    // Toggles the vote under the set's lock. If remove finds the user, the vote is taken back and
    // the result is false; otherwise add puts the vote in and the result is true, so a second call
    // undoes the first.
    val liked = synchronized(set) { if (set.remove(c.userId!!)) false else set.add(c.userId!!) }
    return mutableMapOf("voteType" to if (liked) "1" else "0")
}

/**
 * The millionaire (type 1) and billionaire (type 2) tests: ten questions, options "q<n>a".."q<n>d";
 * an option's points (0-3) add up to the chance in percent (30 points = 100%).
 */
private val QUIZ_QUESTIONS = listOf(
    "How do you spend a windfall?" to listOf("Invest it", "Start a business", "Save it", "Spend it"),
    "How often do you read about money?" to listOf("Every day", "Every week", "Sometimes", "Never"),
    "What do you do when you fail?" to listOf("Try again at once", "Learn and retry", "Wait a while", "Give up"),
    "How many sources of income do you have?" to listOf("Three or more", "Two", "One", "None"),
    "Do you track your spending?" to listOf("To the cent", "Roughly", "Rarely", "Never"),
    "How do you feel about risk?" to listOf("I seek it", "I weigh it", "I avoid it", "It scares me"),
    "When do you start your day?" to listOf("Before 6", "Before 8", "Before 10", "At noon"),
    "How do you pick friends?" to listOf("They inspire me", "They share goals", "They are fun", "Whoever is near"),
    "What would you do with a free year?" to listOf("Build something", "Learn a skill", "Travel", "Rest"),
    "How do you set goals?" to listOf("Written and dated", "Written", "In my head", "I don't"),
)

/**
 * Question ids are "type-n" and option ids are "q" plus the question number plus a letter, so the
 * third option of question 3 is "q3c".
 */
private fun quizQuestions(type: Int) = QUIZ_QUESTIONS.mapIndexed { i, (question, options) ->
    mapOf("questionId" to "$type-${i + 1}", "question" to question,
        "options" to options.mapIndexed { j, text -> mapOf("optionId" to "q${i + 1}${'a' + j}", "content" to text) })
}

/** "userId|type" -> the last score. */
private fun quizResults(c: Call) = c.store.bag("quizResults") { java.util.concurrent.ConcurrentHashMap<String, Double>() }

/**
 * Reads the int field "type" and rejects any value other than 1 or 2.
 */
private fun quizType(c: Call) = c.int("type").also { if (it !in 1..2) throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown test.") }

/** The badge platforms: type -> name and the address an account's link starts with. */
private val BADGE_PLATFORMS = listOf(
    "1" to ("Tik Tok" to "https://www.tiktok.com/"), "2" to ("Facebook" to "https://www.facebook.com/"),
    "3" to ("YouTube" to "https://www.youtube.com/"), "4" to ("Twitter" to "https://www.twitter.com/"),
    "5" to ("Instagram" to "https://www.instagram.com/"), "6" to ("Other" to "https://www."),
)

/** "userId|type" -> {status, account_url, attachments}. */
private fun badges(c: Call) = c.store.bag("socialBadges") { java.util.concurrent.ConcurrentHashMap<String, Json>() }

/** The cities of the upscale wedding list, under the ids of the city list the company form picks from (seed "cities"). */
private val WEDDING_CITIES = listOf(
    mapOf("cityId" to "107", "cityName" to "New York", "stateName" to "New York"),
    mapOf("cityId" to "106", "cityName" to "San Diego", "stateName" to "California"),
    mapOf("cityId" to "100", "cityName" to "Austin", "stateName" to "Texas"),
)

/** Wedding companies: id, userId, subject, address, city (id, may be empty), phone, url, content, photos. */
private fun weddings(c: Call) = c.store.bag("weddings") { mutableListOf<Json>() }

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val APP_CENTER_MORE_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "POST user/wish" to { c ->
        val me = c.me()
        val text = c.fields["content"].orEmpty().trim()
        // The length is counted after the trim.
        if (text.length < 50) throw ApiError(ErrorCode.UNKNOWN, msg = "Your wish needs 50 characters at least.")
        // The profile shows it as the wish; the life wish list reads it as the "myWish" post.
        me["wishGoal"] = mapOf("content" to text)
        // Both fields are overwritten on each call, so a new wish replaces the old one.
        me["myWish"] = mapOf("content" to text, "attachments" to emptyList<Any>())
        mapOf("result" to true)
    },
    "POST vitae/save" to { c ->
        c.me()
        // The new row gets an id made from System.nanoTime() and the caller as its owner.
        val row = vitaeRow(vitaeFields(c), mutableMapOf("id" to "v${System.nanoTime()}", "userId" to c.userId))
        val all = vitae(c)
        // Added at the front so the list stays newest first.
        synchronized(all) { all.add(0, row) }
        mapOf("result" to true)
    },
    "POST vitae/update" to { c ->
        c.me()
        val data = vitaeFields(c)
        val all = vitae(c)
        // The story is found by the id in experience[id] and by its owner, so another user's story
        // gets the same not-found error.
        val row = synchronized(all) { all.firstOrNull { it["id"] == data["id"] && it["userId"] == c.userId } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This story no longer exists.")
        // Rewritten under the same lock that guards the list.
        synchronized(all) { vitaeRow(data, row) }
        mapOf("result" to true)
    },
    "GET std/types" to { c ->
        c.me()
        // Returned whole, including "0" for all types.
        STD_TYPES
    },
    "GET std/questions" to { c ->
        c.me()
        // The type is chosen by name. The "All Types" entry (id "0") and any unknown name give
        // null, which means no type filter.
        val type = STD_TYPES.firstOrNull { it["name"] == c.fields["stdType"] && it["id"] != "0" }
        // The list is copied under the lock, and filtering runs on the copy.
        var list = synchronized(stdQuestions(c)) { stdQuestions(c).toList() }.filter { !blocked(c, it["authorId"]) }
        if (type != null) list = list.filter { it["typeId"] == type["id"] }
        if (c.int("myQuestion", 0) == 1) list = list.filter { it["authorId"] == c.userId }
        if (c.int("myAnswer", 0) == 1) list = list.filter { q -> visibleAnswers(c, q["questionId"]).any { it["authorId"] == c.userId } }
        // Sorted newest first, then cut into pages of 20 using the page field, which defaults to
        // 1.
        mapOf("list" to page(list.sortedByDescending { it["created"] as Long }, c.int("page", 1), 20).map { stdQuestionOut(c, it) })
    },
    "POST std/question/add" to { c ->
        c.me()
        val title = c.fields["title"].orEmpty().trim()
        // The title needs at least 15 characters after the trim.
        if (title.length < 15) throw ApiError(ErrorCode.UNKNOWN, msg = "Your question needs 15 characters at least.")
        val typeId = c.fields["stdTypeId"].orEmpty()
        // Accepts only ids "1" to "6"; "0" and unknown ids are rejected.
        if (STD_TYPES.none { it["id"] == typeId && typeId != "0" }) throw ApiError(ErrorCode.UNKNOWN, msg = "Please select a category.")
        val now = System.currentTimeMillis()
        val id = synchronized(stdQuestions(c)) {
            // The id is the list size plus one, taken under the lock, so a third question gets
            // "3".
            val id = stdQuestions(c).size + 1
            stdQuestions(c).add(mutableMapOf("questionId" to id.toString(), "authorId" to c.userId, "typeId" to typeId, "title" to title,
                "desc" to c.fields["description"].orEmpty().trim(), "created" to now, "voters" to mutableSetOf<String>()))
            id
        }
        // The stand-in's "AI reply": a general first answer, shown as the AI's.
        if (c.fields["aiReply"] == "1") synchronized(stdAnswers(c)) {
            // The AI answer has an empty authorId, so it has no name or avatar, and it shares the
            // question's created time.
            stdAnswers(c).add(mutableMapOf("answerId" to "a${System.nanoTime()}", "questionId" to id.toString(), "authorId" to "", "anonymously" to "0",
                "aiReply" to "1", "content" to "Thank you for asking. Testing at a clinic is the surest way to know; a doctor can advise on treatment.",
                "created" to now, "voters" to mutableSetOf<String>()))
        }
        // result is 1 here, not true, and id is sent as a number.
        mapOf("result" to 1, "id" to id)
    },
    "GET std/question" to { c ->
        c.me()
        val q = stdQuestion(c)
        // Answers are shown oldest first.
        val answers = visibleAnswers(c, q["questionId"]).sortedBy { it["created"] as Long }
        mapOf("question" to stdQuestionOut(c, q), "answers" to answers.map { stdAnswerOut(c, it) }, "count" to answers.size.toString())
    },
    "POST std/question/like" to { c ->
        c.me()
        // The response carries only voteType, "1" once the vote is in.
        stdVote(c, stdQuestion(c))
    },
    "POST std/answer/add" to { c ->
        c.me()
        val q = stdQuestion(c)
        val text = c.fields["content"].orEmpty().trim()
        // An answer may be of any length as long as something is left after the trim.
        if (text.isEmpty()) throw ApiError(ErrorCode.UNKNOWN, msg = "Write your answer first.")
        synchronized(stdAnswers(c)) {
            // anonymously is stored as "1" only when the request sends "1"; any other value stores
            // "0".
            stdAnswers(c).add(mutableMapOf("answerId" to "a${System.nanoTime()}", "questionId" to q["questionId"], "authorId" to c.userId,
                "anonymously" to if (c.fields["anonymously"] == "1") "1" else "0", "aiReply" to "0", "content" to text,
                "created" to System.currentTimeMillis(), "voters" to mutableSetOf<String>()))
        }
        mapOf("result" to true)
    },
    "POST std/answer/like" to { c ->
        c.me()
        // The answer is found by answerId alone, whatever its question or author.
        val answer = synchronized(stdAnswers(c)) { stdAnswers(c).firstOrNull { it["answerId"] == c.str("answerId") } }
            ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This answer no longer exists.")
        stdVote(c, answer)
    },
    "POST std/answer/delete" to { c ->
        c.me()
        // The lookup, the owner check and the removal share one lock, so the same answer cannot be
        // removed twice.
        synchronized(stdAnswers(c)) {
            val answer = stdAnswers(c).firstOrNull { it["answerId"] == c.str("answerId") } ?: throw ApiError(ErrorCode.UNKNOWN, msg = "This answer no longer exists.")
            if (answer["authorId"] != c.userId) throw ApiError(ErrorCode.UNKNOWN, msg = "This is not your answer.")
            stdAnswers(c).remove(answer)
        }
        mapOf("result" to true)
    },
    "GET quiz/history" to { c ->
        c.me()
        // Scores are stored under "userId|type". Without a stored score the call fails with
        // ERROR_NO_QUIZ_HISTORY instead of a message.
        val score = quizResults(c)["${c.userId}|${quizType(c)}"] ?: throw ApiError(ErrorCode.ERROR_NO_QUIZ_HISTORY)
        mapOf("score" to score)
    },
    "GET quiz/questions" to { c ->
        c.me()
        quizQuestions(quizType(c))
    },
    "POST quiz/save" to { c ->
        c.me()
        val type = quizType(c)
        // result is a comma-separated list of option ids, one per question in order.
        val picks = c.str("result").split(",").map { it.trim() }
        // One answer a question, each one of that question's options.
        if (picks.size != QUIZ_QUESTIONS.size || picks.withIndex().any { (i, p) -> !Regex("q${i + 1}[a-d]").matches(p) }) {
            // Thrown when the count is not ten or when any pick is not an option of its own
            // question.
            throw ApiError(ErrorCode.UNKNOWN, msg = "Please answer every question.")
        }
        // Option a is worth 3 points and d is worth 0, and the total is scaled to percent of 30.
        // All "a" gives 30 points and 100.0; five "a" and five "d" give 15 points and 50.0.
        val score = picks.sumOf { 3 - (it.last() - 'a') } * 100.0 / (3 * QUIZ_QUESTIONS.size)
        // Each test keeps only the latest score for each user.
        quizResults(c)["${c.userId}|$type"] = score
        mapOf("score" to score)
    },
    "GET socialBadges/list" to { c ->
        c.me()
        // Gives six rows, one per platform, and an unsent platform gets status "-1".
        BADGE_PLATFORMS.map { (type, platform) ->
            val sent = badges(c)["${c.userId}|$type"].orEmpty()
            mapOf("type" to type, "typeDescr" to platform.first, "status" to (sent["status"] ?: "-1"), "account_url" to (sent["account_url"] ?: ""),
                "attachments" to (sent["attachments"] ?: emptyList<Any>()), "followersFormat" to "", "reject_reason" to "")
        }
    },
    "POST socialBadges/submit" to { c ->
        c.me()
        // The type must be one of the ids "1" to "6".
        val platform = BADGE_PLATFORMS.toMap()[c.str("type")] ?: throw ApiError(ErrorCode.UNKNOWN, msg = "Unknown platform.")
        val url = c.fields["url"].orEmpty().trim()
        if (!url.startsWith(platform.second) || url.length <= platform.second.length) {
            throw ApiError(ErrorCode.UNKNOWN, msg = "Please enter your ${platform.first} account link (${platform.second}...).")
        }
        // An id that is not among the uploads gets the address "".
        val attachments = c.fields["attachIds"].orEmpty().split(',').filter { it.isNotBlank() }.map { mapOf("attach_id" to it, "url" to uploadUrl(c, it)) }
        // A sent badge waits for review ("0").
        badges(c)["${c.userId}|${c.str("type")}"] = mutableMapOf("status" to "0", "account_url" to url, "attachments" to attachments)
        // A new request replaces an earlier one for the same platform.
        mapOf("result" to true)
    },
    "GET wedding/cities" to { c ->
        c.me()
        mapOf("cities" to WEDDING_CITIES)
    },
    "GET wedding/list" to { c ->
        c.me()
        // A missing cityId gives an empty string, which lists every company.
        val cityId = c.fields["cityId"].orEmpty()
        // A company that gave no city is listed in every city; no city asked lists them all.
        val list = synchronized(weddings(c)) { weddings(c).toList() }.filter { cityId.isEmpty() || it["city"] == "" || it["city"] == cityId }.reversed()
        // The list was reversed so the newest company comes first. Each row drops userId and city,
        // and location is "City, State", or "" when the city is empty or unknown.
        page(list, c.int("page", 1), 20).map { w ->
            val city = WEDDING_CITIES.firstOrNull { it["cityId"] == w["city"] }
            w.filterKeys { it != "userId" && it != "city" } + mapOf("location" to (city?.let { "${it["cityName"]}, ${it["stateName"]}" } ?: ""))
        }
    },
    "POST wedding/add" to { c ->
        c.me()
        // Only fields named param[name] are read, keyed by the name and trimmed.
        val p = c.fields.mapNotNull { (k, v) -> Regex("""param\[(\w+)]""").matchEntire(k)?.let { it.groupValues[1] to v.trim() } }.toMap()
        // The checks run in order, and the first one that fails supplies the message to throw.
        when {
            p["subject"].isNullOrEmpty() -> "Please enter the company's name."
            p["address"].isNullOrEmpty() -> "Please enter the street address."
            // Counts digits only, so "(555) 123-4567" has 10; fewer than 8 is rejected.
            p["phone"].orEmpty().filter { it.isDigit() }.length < 8 -> "Please enter a phone number of 7 digits at least."
            !Regex("https?://.+").matches(p["url"].orEmpty()) -> "Please enter a valid website address."
            p["content"].orEmpty().length < 150 -> "Tell members about your company in 150 characters at least."
            else -> null
        }?.let { throw ApiError(ErrorCode.UNKNOWN, msg = it) }
        // Photos are stored as addresses, and an unknown attach id becomes "".
        val photos = p["attachId"].orEmpty().split(',').filter { it.isNotBlank() }.map { uploadUrl(c, it) }
        synchronized(weddings(c)) {
            // The id is "w" plus the list size plus one, taken under the lock.
            weddings(c).add(mutableMapOf("id" to "w${weddings(c).size + 1}", "userId" to c.userId, "subject" to p["subject"], "address" to p["address"],
                "city" to p["city"].orEmpty(), "phone" to p["phone"], "url" to p["url"], "content" to p["content"], "photos" to photos))
        }
        mapOf("result" to true)
    },
)
