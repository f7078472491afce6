package com.ralrofen.common.extend

import android.widget.EditText
import com.ralrofen.common.widget.SolveEditTextScrollClash

/** Lets this multi-line EditText scroll its own text inside a scroll view. */
fun EditText.fixScrollClash() = setOnTouchListener(SolveEditTextScrollClash(this))
