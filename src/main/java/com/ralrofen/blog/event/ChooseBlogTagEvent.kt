package com.ralrofen.blog.event

/** The tag chosen on the tag picker (BlogLabelActivity). */
data class ChooseBlogTagEvent(val blogTagId: String)
