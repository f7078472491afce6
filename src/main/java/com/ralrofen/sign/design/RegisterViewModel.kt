package com.ralrofen.sign.design

import androidx.lifecycle.ViewModel

/** Keeps the sign-up answers across the steps (and configuration changes) of RegisterDesignActivity. */
class RegisterViewModel : ViewModel() {

    /** Form fields of the register call, filled step by step. */
    val registerMap: MutableMap<String, String> = mutableMapOf()

    /** Forgets the answers (after a successful sign-up). */
    fun clear() = registerMap.clear()
}
