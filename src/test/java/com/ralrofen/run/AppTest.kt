package com.ralrofen.run

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ralrofen.libs.ActivityStackManager
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Base for tests that run the app: the manifest's Application with working ARouter routes, the
 * stand-in server up, and a [Stage] to launch, click, type, go back and take screenshots.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    private val stageHolder = lazy { Stage() }
    protected val stage: Stage by stageHolder

    @After
    fun resetRouter() {
        if (stageHolder.isInitialized()) stage.closeAll()
        // the app's activity bookkeeping starts empty for the next test, as in a new process (activities
        // a test built itself with buildActivity are never stopped and would count as in the foreground)
        ActivityStackManager.getInstance().let { manager ->
            manager.activityStack.clear()
            ActivityStackManager::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(manager, 0)
        }
        RouteTables.reset()
    }
}
