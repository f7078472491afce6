package com.ralrofen.common.data.entity

/** An STD type of the anonymous Q&A: [word] is shown, [name] is sent as the list's type, [id] picks it. */
data class StdTypeEntity(
    var word: String = "",
    var name: String = "",
    var id: String = "",
)

/** The types as sort/filter choices (label = word, value = id). */
fun List<StdTypeEntity>.toFilterSortTypeEntityList(): List<FilterSortTypeEntity> = map { FilterSortTypeEntity(it.word, it.id) }

/**
 * A question of the anonymous STD Q&A. The list gives the caller's like as [votedStatus] /
 * [questionVotedCnt], the details screen as [liked] / [voteCnt] (both "1"/"0" and counts as text).
 */
data class StdQuestionItemEntity(
    var questionId: String = "",
    var authorId: String = "",
    var stdType: String = "",
    var stdName: String = "",
    var questionTitle: String = "",
    var questionDesc: String = "",
    var postedDate: String = "",
    var answerCnt: String = "0",
    var votedStatus: String = "0",
    var questionVotedCnt: String = "0",
    var liked: String = "0",
    var voteCnt: String = "0",
    /** Shown expanded in the list (kept only on the device). */
    var expand: Boolean = false,
)

/** A page of questions. */
data class StdQuestionListEntity(var list: List<StdQuestionItemEntity>? = null)

/** An answer to a question; [anonymously], [isCounselor], [aiReply] are "1" or "0". */
data class StdAnswerEntity(
    var answerId: String = "",
    var authorId: String = "",
    var userName: String = "",
    var avatar: String = "",
    var answer: String = "",
    var postedDate: String = "",
    var liked: String = "0",
    var voteCnt: String? = "0",
    var anonymously: String = "0",
    var isCounselor: String = "0",
    var aiReply: String = "0",
)

/** A question with all its answers; [count] is the number of answers. */
data class StdDetailsEntity(
    var question: StdQuestionItemEntity = StdQuestionItemEntity(),
    var answers: List<StdAnswerEntity> = emptyList(),
    var count: String = "0",
)

/** The answer to a like: [voteType] "1" = now liked, "0" = like taken back. */
data class StdVoteEntity(var voteType: String = "0")

/** An answer was added to (or, [isDelete], removed from) question [questionId]. */
class StdAddCommentEvent(val questionId: String, val isDelete: Boolean = false)

/** Question [questionId] was liked ([liked]) or unliked. */
class StdAddQuestionLike(val questionId: String, val liked: Boolean)

/** A question was asked. */
class StdAddQuestion

/** The Q&A list should show type [stdType] (its word or name). */
class StdQuestionType(val stdType: String)
