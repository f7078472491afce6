package com.ralrofen.run

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import stubs.server.StandInServer
import java.lang.reflect.Method

/**
 * RobolectricTestRunner for the app: ARouter finds its routes ([ShadowRouteClassUtils]), and the
 * stand-in server is up before the Application is created. The server's classes (package
 * stubs.server) stay outside the sandbox, so one server serves every sandbox of the JVM and tests
 * see the same instance the app talks to.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .addInstrumentedClass("com.alibaba.android.arouter.utils.ClassUtils")
            .doNotAcquirePackage("stubs.server")
            .doNotAcquireClass(StandIn::class.java)
            .build()

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(method) + ShadowRouteClassUtils::class.java

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        StandIn.start()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * The stand-in server (stubs.server.StandInServer), once per JVM, on -Drun.port (default 8099);
 * the app finds it through the system property api.url (read by com.ralrofen.common.net.Host),
 * which is set here unless given. -Drun.server=false runs without it. Loaded outside the sandbox,
 * so tests reach the very server the app talks to through [server].
 */
object StandIn {
    /** run.port, or 0 (tests): any free port, so that test runs side by side don't clash. */
    val port: Int get() = System.getProperty("run.port", "0").toInt()
    var server: StandInServer? = null
        private set

    @Synchronized
    fun start() {
        if (server != null || System.getProperty("run.server") == "false") return
        val started = StandInServer.start(port)
        server = started
        if (System.getProperty("api.url").isNullOrBlank()) System.setProperty("api.url", "http://127.0.0.1:${java.net.URI(started.url).port}/")
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        println("== stand-in server at ${started.url}")
    }

    @Synchronized
    fun stop() {
        runCatching { server?.stop() }
        server = null
    }
}
