package unnamed

import com.ralrofen.common.data.entity.SourceEntity

/** Hears the survey's answer picks: [resultAnswer] when an answer is (un)checked, [resultAnswerOther] for the typed "other" text. */
interface SurveyAnswerClickCallback {
    fun resultAnswer(selectAnswer: SourceEntity, checked: Boolean)

    fun resultAnswerOther(otherContent: String) {}
}
