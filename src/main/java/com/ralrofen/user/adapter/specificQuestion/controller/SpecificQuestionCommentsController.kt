package com.ralrofen.user.adapter.specificQuestion.controller

/** The comment list of each shown question, by the question's position. */
class SpecificQuestionCommentsController {
    private val wrappers = mutableMapOf<Int, SpecificQuestionCommentsControllerWrapper>()

    fun putWrapper(position: Int, wrapper: SpecificQuestionCommentsControllerWrapper) {
        wrappers[position] = wrapper
    }

    fun getWrapper(position: Int): SpecificQuestionCommentsControllerWrapper = wrappers.getValue(position)

    /** Drops the wrapper at [position]; those after it move up one place, as the questions do. */
    fun removeWrapper(position: Int) {
        val moved = wrappers.filterKeys { it > position }
        wrappers.keys.removeAll { it >= position }
        moved.forEach { (key, wrapper) -> wrappers[key - 1] = wrapper }
    }
}
