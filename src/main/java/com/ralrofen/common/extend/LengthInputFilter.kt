package com.ralrofen.common.extend

import android.text.InputFilter

/** Caps the input at max characters. */
class LengthInputFilter(max: Int) : InputFilter.LengthFilter(max)
