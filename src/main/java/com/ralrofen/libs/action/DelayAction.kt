package com.ralrofen.libs.action

/**
 * Runs an action once every added [Factor] holds. Factors are checked in the order added; one
 * that does not hold yet is asked to act, and the chain goes on when it continues or is dropped
 * when it interrupts.
 *
 * Usage: `DelayAction.getInstance().addFactor(f).setAction { ... }.execute()`. [execute] takes
 * the factors and action collected so far and clears them for the next use.
 */
class DelayAction private constructor() {

    private var factors = mutableListOf<Factor>()
    private var action: (() -> Unit)? = null

    fun addFactor(factor: Factor): DelayAction {
        factors.add(factor)
        return this
    }

    fun setAction(action: () -> Unit): DelayAction {
        this.action = action
        return this
    }

    fun execute() {
        val chainFactors = factors.toList()
        val chainAction = action
        factors = mutableListOf()
        action = null
        proceed(chainFactors, 0, chainAction)
    }

    private fun proceed(chainFactors: List<Factor>, index: Int, chainAction: (() -> Unit)?) {
        var i = index
        while (i < chainFactors.size && chainFactors[i].isValid) {
            i++
        }
        if (i >= chainFactors.size) {
            chainAction?.invoke()
            return
        }
        val next = i + 1
        var done = false
        chainFactors[i].doAction(object : ChainCallback {
            override fun onContinue() {
                if (done) return
                done = true
                proceed(chainFactors, next, chainAction)
            }

            override fun onInterrupt() {
                done = true
            }
        })
    }

    companion object {
        private val sInstance by lazy { DelayAction() }

        @JvmStatic
        fun getInstance(): DelayAction = sInstance
    }
}
