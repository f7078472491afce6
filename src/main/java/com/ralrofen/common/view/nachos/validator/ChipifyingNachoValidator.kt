package com.ralrofen.common.view.nachos.validator

/** Turns typed tokens into chips (the text box's default way). */
class ChipifyingNachoValidator
