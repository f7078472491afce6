/*
 * Holds the two wink callback interfaces in one lazily created instance per process; callers
 * assign the properties, and dispose sets both back to null.
 */
package com.ralrofen.common.wink

class WinkInterfaceManager private constructor() {
    var premiumNormanWinkInterface: PremiumNormanWinkInterface? = null
    var greetingCardInterface: GreetingCardInterface? = null
    companion object {
        private val instance by lazy {
            WinkInterfaceManager()
        }

        @JvmName("instanceOf")
        fun getInstance(): WinkInterfaceManager {
            return instance
        }

    }
    fun dispose() {
        premiumNormanWinkInterface = null
        greetingCardInterface = null
    }
}
