package com.ralrofen.common.event

/** The signed-in user saved their post of category [type]: its new texts. */
class UpdateMoreInfoStoryEvent(val type: String, val content: String = "", val smallerContent: String = "")
