package com.ralrofen.sign.design

import com.ralrofen.libs.BaseFragment

/**
 * A step of the sign-up flow hosted by an [IRegisterDesign] activity: reads and writes the
 * answers kept by the host and asks it for the next step.
 */
abstract class RegisterDesignFragment : BaseFragment() {

    /** The hosting sign-up screen, or null while detached. */
    val register: IRegisterDesign?
        @JvmName("registerProperty")
        get() = activity as? IRegisterDesign

    fun getRegister(): IRegisterDesign? = register

    /** The answers kept by the host (an empty, unsaved map while detached). */
    val registerMap: MutableMap<String, String>
        @JvmName("registerMapProperty")
        get() = getRegisterMap()

    fun getRegisterMap(): MutableMap<String, String> = register?.getRegisterMap() ?: mutableMapOf()

    /** Stores one answer, e.g. putRegisterParameter("user[gender]" to "1"). */
    fun putRegisterParameter(parameter: Pair<String, String>) {
        register?.getRegisterMap()?.put(parameter.first, parameter.second)
    }
}
