package com.ralrofen.message.activity

/**
 * Item type values; all four must stay distinct from one another.
 */
const val TYPE_ORIGINAL = 1
const val TYPE_CUSTOM = 2
const val TYPE_ADD_THEME = 3

const val TYPE_LOTTIE = 5000
