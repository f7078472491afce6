package com.ralrofen.common.event

/** The fun-question screen should show its other tab. */
class ChangeQuestionTabEvent
