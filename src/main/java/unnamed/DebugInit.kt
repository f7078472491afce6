package unnamed

import android.util.Log

/**
 * Debug helpers: log output and the switch for logging HTTP traffic.
 */
object DebugInit {

    /**
     * Read by the HTTP client to decide whether requests and responses are logged.
     */
    @Volatile
    var isHttpLogEnabled = false
        private set

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun enableHttpLog(enable: Boolean) {
        isHttpLogEnabled = enable
    }
}
