package com.ralrofen.common.event

/** The bisexual-tendency test was finished. */
class BisexualTendencyQuestionEvent
