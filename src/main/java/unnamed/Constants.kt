package unnamed

import com.ralrofen.libs.BaseApplication

/** Paths the app keeps its own files in. */
object Constants {
    /** Folder of the videos recorded or cut on the record screens (ends with "/"). */
    val recordPath: String
        get() = BaseApplication.gContext.cacheDir.absolutePath + "/record/"
}
