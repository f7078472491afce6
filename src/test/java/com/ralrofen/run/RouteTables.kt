package com.ralrofen.run

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.JarURLConnection
import java.net.URLDecoder

/**
 * ARouter on the JVM: arouter-api 1.5.2 looks for its generated route classes by scanning the
 * app's dex files, which don't exist here. [ShadowRouteClassUtils] (installed by [AppTestRunner])
 * answers that scan with the generated classes found on the class path, so the app's own
 * ARouter.init(app) in Application.onCreate() loads every route as on a device.
 */
object RouteTables {
    const val PACKAGE = "com.alibaba.android.arouter.routes"
    private val KINDS = listOf("ARouter\$\$Root\$\$", "ARouter\$\$Providers\$\$", "ARouter\$\$Interceptors\$\$", "ARouter\$\$Group\$\$")

    /** Names of the generated route classes on the class path (the app's and arouter-api's own). */
    val names: Set<String> by lazy {
        val dir = PACKAGE.replace('.', '/')
        val found = sortedSetOf<String>()
        for (url in RouteTables::class.java.classLoader!!.getResources(dir)) {
            val entries = when (url.protocol) {
                "file" -> File(URLDecoder.decode(url.path, "UTF-8")).list()?.toList() ?: emptyList()
                "jar" -> (url.openConnection() as JarURLConnection).jarFile.use { jar ->
                    jar.entries().toList().map { it.name }.filter { it.startsWith("$dir/") }.map { it.substringAfterLast('/') }
                }
                else -> emptyList()
            }
            entries.filter { e -> e.endsWith(".class") && KINDS.any { e.startsWith(it) } }
                .forEach { found.add(PACKAGE + "." + it.removeSuffix(".class")) }
        }
        found
    }

    /**
     * Forgets ARouter's static state (it outlives a test inside one Robolectric sandbox), so the
     * next test's Application.onCreate() runs ARouter.init(app) again with that test's application.
     */
    fun reset() {
        fun set(cls: String, field: String, value: Any?) = runCatching {
            Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        set("com.alibaba.android.arouter.launcher.ARouter", "hasInit", false)
        set("com.alibaba.android.arouter.launcher._ARouter", "hasInit", false)
        set("com.alibaba.android.arouter.launcher._ARouter", "interceptorService", null)
        runCatching {
            Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredMethod("clear")
                .apply { isAccessible = true }.invoke(null)
        }
    }
}

/** Answers arouter-api's dex scan with [RouteTables.names]. */
@Implements(className = "com.alibaba.android.arouter.utils.ClassUtils", isInAndroidSdk = false)
class ShadowRouteClassUtils {
    companion object {
        @JvmStatic
        @Implementation
        fun getFileNameByPackageName(context: Context, packageName: String): Set<String> =
            RouteTables.names.filter { it.startsWith("$packageName.") }.toSet()
    }
}
