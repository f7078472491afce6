package com.ralrofen.run

import android.app.Application
import androidx.test.core.app.ApplicationProvider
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
        RouteTables.reset()
    }
}
