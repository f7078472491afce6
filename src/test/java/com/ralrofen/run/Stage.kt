package com.ralrofen.run

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ContentUris
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.AbsSeekBar
import android.widget.Checkable
import android.widget.DatePicker
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Drives the app the way the system would under Robolectric: keeps an activity stack, follows
 * every startActivity()/finish(), hands back results, answers permission requests as a user
 * tapping Allow, runs started services when [runServices] is on (as the runner does; tests run
 * them themselves), reports toasts and new windows (dialogs, popups), prints view trees and takes
 * screenshots. Used by [AppRunSession] and by tests.
 */
class Stage(
    private val out: PrintStream = System.out,
    private val settleMs: Long = System.getProperty("run.settle", "500").toLong(),
    private val screens: File = File(System.getProperty("run.screens", "target/screens")),
) {
    class Entry(val controller: ActivityController<out Activity>, val requestCode: Int) {
        val activity: Activity get() = controller.get()
        var resultTo: Entry? = null
        var stopped = false
    }

    val app: Application = ApplicationProvider.getApplicationContext()

    init {
        // the native buffer helpers are set up on the main thread first, as in an app process on a phone;
        // left to a picture decoder's worker thread (the stickers' APNGs), Robolectric's native runtime aborts
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    }
    val stack = ArrayList<Entry>()
    val current: Activity? get() = stack.lastOrNull()?.activity
    private var shots = 0
    private var toastsSeen = 0
    private val windowsSeen = HashMap<View, String>()
    private val decors = HashSet<View>()
    /** Started services run as on a phone (onCreate once, onStartCommand for each start) until they stop themselves. */
    var runServices = false
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startIds = 0

    /** Starts the launcher activity named by the manifest (or -Drun.launch=<class>). */
    fun launch(): Activity? {
        val forced = System.getProperty("run.launch")
        val intent = if (forced != null) Intent().setClassName(app, forced)
        else app.packageManager.getLaunchIntentForPackage(app.packageName) ?: manifestLauncher()
        if (intent == null) {
            out.println("!! no MAIN/LAUNCHER activity in the manifest"); return null
        }
        open(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1)
        settle()
        return current
    }

    private fun manifestLauncher(): Intent? {
        val props = java.util.Properties()
        javaClass.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")?.use { props.load(it) }
        val text = File(props.getProperty("android_merged_manifest") ?: return null).readText()
        val activity = Regex("<activity(?:-alias)?\\b([^>]*)>(.*?)</activity(?:-alias)?>", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .firstOrNull { "android.intent.action.MAIN" in it.groupValues[2] && "android.intent.category.LAUNCHER" in it.groupValues[2] }
            ?: return null
        var name = Regex("android:name=\"([^\"]+)\"").find(activity.groupValues[1])!!.groupValues[1]
        if (name.startsWith(".")) name = app.packageName + name
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, name)
    }

    /** Runs the main looper for [realMs] of wall time (the clock advances alongside), following activities. */
    fun settle(realMs: Long = settleMs) {
        val end = System.currentTimeMillis() + realMs
        do {
            ShadowLooper.idleMainLooper()
            follow()
            report()
            if (System.currentTimeMillis() >= end) break
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        } while (true)
    }

    /** Advances the clock by [ms] (in small steps, over the same wall time so background work can finish). */
    fun idleFor(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 16)
            Thread.sleep(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            follow(); report()
            left -= step
        }
        settle(0)
    }

    /** Takes every started activity onto the stack and every finished one off it. */
    fun follow() {
        for (round in 0 until 50) {
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) {
                val forResult = shadowOf(app).peekNextStartedActivityForResult()
                val code = if (forResult != null && (forResult.intent === intent || forResult.intent.filterEquals(intent))) {
                    shadowOf(app).nextStartedActivityForResult; forResult.requestCode
                } else -1
                open(intent, code)
                continue
            }
            val service = if (runServices) shadowOf(app).nextStartedService else null
            if (service != null) {
                startService(service); continue
            }
            val stopped = services.entries.firstOrNull { (_, c) -> shadowOf(c.get()).isStoppedBySelf }
            if (stopped != null) {
                services.remove(stopped.key)
                out.println("== service ${stopped.key.substringAfterLast('.')} stopped")
                stopped.value.destroy(); continue
            }
            val moved = stack.firstOrNull { shadowOf(it.activity).isTaskMovedToBack }
            if (moved != null) {
                toBack(moved); continue
            }
            val done = stack.lastOrNull { it.activity.isFinishing || it.activity.isDestroyed } ?: return
            close(done)
        }
    }

    /** moveTaskToBack, as on a phone: the task's shown activity stops (the home screen is up); a later start brings the task back. */
    private fun toBack(entry: Entry) {
        ReflectionHelpers.setField(shadowOf(entry.activity), "isTaskMovedToBack", false)
        val top = stack.last().takeIf { !it.stopped } ?: return
        out.println("== task moved to the back: ${top.activity.javaClass.simpleName} stopped")
        runCatching { top.controller.pause(); top.controller.stop() }.onFailure { trace(it) }
        top.stopped = true
        top.activity.window.decorView.visibility = View.INVISIBLE
    }

    private fun startService(intent: Intent) {
        val name = intent.component?.className?.takeIf { intent.component!!.packageName == app.packageName }
            ?: return out.println("-> outside service (not run): $intent")
        out.println("== service ${name.substringAfterLast('.')} started" + extras(intent))
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name, true, app.classLoader).asSubclass(Service::class.java), intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startIds)
    }

    /** A permission request (the system's prompt): the user taps Allow, and the asking activity hears it. */
    private fun allow(intent: Intent, requestCode: Int) {
        val asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
        val asker = stack.lastOrNull { shadowOf(it.activity).lastRequestedPermission?.requestedPermissions?.contentEquals(asked) == true } ?: stack.lastOrNull() ?: return
        shadowOf(app).grantPermissions(*asked)
        out.println("-> permission asked: ${asked.joinToString { it.substringAfterLast('.') }}: Allow")
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(asker.activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer)
    }

    /** A file asked for (the system's picker) while the media store holds one of that kind: the user picks the newest. */
    private fun pick(intent: Intent, requestCode: Int): Boolean {
        val store = if (intent.type.orEmpty().startsWith("video")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val id = app.contentResolver.query(store, arrayOf(MediaStore.MediaColumns._ID), null, null, null)?.use { if (it.moveToFirst()) it.getLong(0) else null }
        val asker = stack.lastOrNull() ?: return false
        val uri = ContentUris.withAppendedId(store, id ?: return false)
        out.println("-> file asked for (${intent.type}): picked $uri")
        shadowOf(asker.activity).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
        return true
    }

    private fun open(intent: Intent, requestCode: Int) {
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return allow(intent, requestCode)
        if (intent.action == Intent.ACTION_GET_CONTENT && pick(intent, requestCode)) return
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { android.content.ComponentName(it.packageName, it.name) }
        if (component == null || component.packageName != app.packageName) {
            out.println("-> outside intent (not followed): $intent"); return
        }
        val info = runCatching { app.packageManager.getActivityInfo(component, 0) }.getOrNull()
        val single = info?.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info?.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
        val singleTop = info?.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        val clearTask = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        val top = stack.lastOrNull()?.takeIf { !it.stopped } // stopped: the task was at the back, and comes to the front
        val existing = stack.indexOfLast { it.activity.javaClass.name == component.className }
        val reuse = !clearTask && existing >= 0 &&
                (single || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || (existing == stack.size - 1 && singleTop))
        val keep = reuse && (single || singleTop)
        // as on a device: the activities cleared away stop only after the new one is up
        val doomed = if (clearTask) stack.toList() else if (reuse) stack.drop(if (keep) existing + 1 else existing) else emptyList()
        doomed.forEach { it.activity.finish() }
        stack.removeAll(doomed.toSet())
        runCatching { top?.controller?.pause() }
        if (keep) {
            val entry = stack[existing]
            out.println("== new intent to ${entry.activity.javaClass.simpleName}")
            entry.controller.newIntent(intent)
            bringBack(entry, null)
        } else {
            val cls = Class.forName(info?.targetActivity ?: component.className, true, app.classLoader).asSubclass(Activity::class.java)
            out.println("== start ${cls.simpleName}" + (if (requestCode >= 0) " (for result $requestCode)" else "") + extras(intent))
            // as on a phone, the new screen gets its own copy of the intent (through a Parcel)
            val parcel = android.os.Parcel.obtain().apply { intent.writeToParcel(this, 0); setDataPosition(0) }
            val controller = Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() })
            val entry = Entry(controller, requestCode).also { it.resultTo = if (requestCode >= 0) top else null }
            try {
                stack.add(entry)
                controller.setup()
                decors.add(controller.get().window.decorView)
            } catch (t: Throwable) {
                stack.remove(entry)
                controller.get().window?.peekDecorView()?.let { decors.add(it); it.visibility = View.GONE }
                out.println("!! ${cls.simpleName} failed to start:"); trace(t)
                if (top != null && top === stack.lastOrNull()) runCatching { top.controller.resume() }
            }
        }
        doomed.asReversed().forEach { destroy(it) }
        if (top != null && top !in doomed && top !== stack.lastOrNull()) runCatching {
            top.controller.stop(); top.stopped = true
            top.activity.window.decorView.visibility = View.INVISIBLE
        }
    }

    /** Destroys every activity still open, so that none outlives its test and acts on the next one. */
    fun closeAll() {
        while (stack.isNotEmpty()) destroy(stack.removeAt(stack.size - 1))
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
    }

    /** An activity that finished: pause it, bring back the one below (with its result), then destroy it. */
    private fun close(entry: Entry) {
        val wasTop = stack.lastOrNull() === entry
        stack.remove(entry)
        if (wasTop) {
            runCatching { entry.controller.pause() }
            stack.lastOrNull()?.let { bringBack(it, entry) } ?: out.println("== no activity left")
        }
        destroy(entry)
    }

    private fun bringBack(entry: Entry, from: Entry?) = runCatching {
        entry.activity.window.decorView.visibility = View.VISIBLE
        if (entry.stopped) entry.controller.restart()
        entry.stopped = false
        if (from != null && from.requestCode >= 0 && from.resultTo === entry) {
            val s = shadowOf(from.activity)
            shadowOf(entry.activity).callOnActivityResult(from.requestCode, s.resultCode, s.resultIntent)
        }
        entry.controller.resume()
        if (from != null) out.println("== back to ${entry.activity.javaClass.simpleName}")
    }.onFailure { out.println("!! while resuming ${entry.activity.javaClass.simpleName}:"); trace(it) }

    private fun destroy(entry: Entry) {
        out.println("== finished ${entry.activity.javaClass.simpleName}")
        runCatching {
            if (!entry.activity.isDestroyed) {
                if (!entry.stopped) entry.controller.stop()
                entry.controller.destroy()
            }
        }.onFailure { out.println("!! while closing:"); trace(it) }
        entry.activity.window.peekDecorView()?.visibility = View.GONE
        // as on a device: the windows (dialogs) the activity still shows go with it
        entry.activity.window.attributes.token?.let { WindowManagerGlobal.getInstance().closeAll(it, null, null) }
    }

    /** Prints [t] and its causes, leaving out the frames of the test machinery. */
    fun trace(t: Throwable) {
        var e: Throwable? = t
        var first = true
        while (e != null) {
            out.println((if (first) "  " else "  Caused by: ") + e)
            e.stackTrace.filter { f ->
                "\$\$robo\$\$" !in f.methodName && listOf("org.junit.", "org.robolectric.internal.", "jdk.internal.", "java.lang.reflect.", "java.util.concurrent.ThreadPool")
                    .none { f.className.startsWith(it) }
            }.take(30).forEach { out.println("      at $it") }
            first = false
            e = e.cause?.takeIf { it !== e }
        }
    }

    private fun extras(intent: Intent): String {
        val b: Bundle = intent.extras ?: return ""
        return b.keySet().joinToString(", ", " {", "}") { "$it=${runCatching { @Suppress("DEPRECATION") b.get(it) }.getOrNull()}" }
    }

    /** Dialogs, popups and other windows shown over the activities, bottom to top. */
    fun overlays(): List<View> = WindowManagerGlobal.getInstance().windowViews
        .filter { it.visibility == View.VISIBLE && it.isAttachedToWindow && it !in decors }

    /** Visible windows, bottom to top: the current activity, then [overlays]. */
    fun windows(): List<View> = listOfNotNull(current?.window?.decorView) + overlays()

    private fun windowName(root: View) = dialogOf(root)?.javaClass?.name ?: (root.layoutParams as? WindowManager.LayoutParams)?.title?.toString()
        ?.takeIf { it.isNotEmpty() } ?: root.javaClass.simpleName

    private fun dialogOf(root: View): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.window?.decorView === root }

    private fun activityOf(context: Context?): Activity? = context as? Activity ?: (context as? ContextWrapper)?.let { activityOf(it.baseContext) }

    /** Prints toasts shown and windows opened since the last call. */
    fun report() {
        val toasts = shadowOf(app).shownToasts
        while (toastsSeen < toasts.size) out.println("-> toast: \"${toastText(toasts[toastsSeen++]).replace("\n", "\\n")}\"")
        val shown = overlays()
        for (w in shown) if (w !in windowsSeen) {
            val name = windowName(w).also { windowsSeen[w] = it }
            out.println("-> window shown: $name")
            printTree(w, 1)
        }
        windowsSeen.keys.filter { it !in shown }.forEach { out.println("-> window closed: " + windowsSeen.remove(it)) }
    }

    private fun toastText(t: Toast): String = runCatching {
        val shadow: Any = shadowOf(t)
        (shadow.javaClass.getDeclaredField("text").apply { isAccessible = true }.get(shadow) as String?)
            ?: t.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }.getOrNull() ?: "?"

    fun print() {
        val a = current
        out.println("== screen: " + (a?.javaClass?.simpleName ?: "(no activity)"))
        a?.let { printTree(it.window.decorView, 1) }
        overlays().forEach { w ->
            out.println("-- window: " + windowName(w))
            printTree(w, 1)
        }
    }

    fun printTree(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val sb = StringBuilder("  ".repeat(depth)).append(name(v))
        idName(v)?.let { sb.append(" #").append(it) }
        if (v is TextView) {
            if (!v.text.isNullOrEmpty()) sb.append(" \"").append(clip(v.text)).append('"')
            else if (!v.hint.isNullOrEmpty()) sb.append(" hint=\"").append(clip(v.hint)).append('"')
        } else if (!v.contentDescription.isNullOrEmpty()) sb.append(" desc=\"").append(clip(v.contentDescription)).append('"')
        if (v is Checkable && (v !is android.widget.Button || v is android.widget.CompoundButton || v.isChecked))
            sb.append(if (v.isChecked) " [x]" else " [ ]")
        if (!v.isEnabled) sb.append(" (disabled)")
        out.println(sb)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTree(v.getChildAt(i), depth + 1)
    }

    private fun name(v: View): String {
        var c: Class<*> = v.javaClass
        while (c.simpleName.isEmpty()) c = c.superclass
        return c.simpleName
    }

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrElse { "0x" + Integer.toHexString(v.id) }

    private fun clip(s: CharSequence) = s.toString().replace("\n", "\\n").let { if (it.length > 80) it.take(77) + "..." else it }

    /** Finds a shown view by id entry name, its type as printed (e.g. NumberPicker), or its text (desc) when [key] is quoted; `name[n]` takes the n-th (0-based) match. */
    fun find(key: String): View? {
        val m = Regex("^(.*?)(?:\\[(\\d+)])?$").find(key)!!
        val what = m.groupValues[1]
        val index = m.groupValues[2].ifEmpty { "0" }.toInt()
        val byText = what.length >= 2 && what.startsWith("\"") && what.endsWith("\"")
        val found = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (byText) {
                if ((if (v is TextView) v.text else v.contentDescription)?.toString()?.trim().equals(what.trim('"'), ignoreCase = true)) found.add(v)
            } else if (idName(v) == what || what.first().isUpperCase() && name(v) == what) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows().asReversed().forEach { w -> if (found.size <= index) walk(w) }
        return found.getOrNull(index)
    }

    fun click(key: String) {
        val v = find(key) ?: error("no shown view '$key'")
        // a text match inside a clickable row clicks the row, as a finger would
        var target = v
        while (!target.isClickable && target.parent is View && target.parent !is AbsListView) target = target.parent as View
        // a row of a list: its item click, as a finger's tap on the row
        (target.parent as? AbsListView)?.takeIf { !target.isClickable }?.let { list ->
            if (!list.isEnabled) return out.println("-> '$key' is disabled (nothing happens)")
            val position = list.getPositionForView(target)
            list.performItemClick(target, position, list.getItemIdAtPosition(position))
            return settle()
        }
        if (!target.isClickable) target = v
        if (!target.isEnabled) return out.println("-> '$key' is disabled (nothing happens)")
        target.performClick()
        settle()
    }

    /** A long press on the view (or the long-pressable row it sits in). */
    fun hold(key: String) {
        var target = find(key) ?: error("no shown view '$key'")
        while (!target.isLongClickable && target.parent is View) target = target.parent as View
        if (!target.isEnabled) return out.println("-> '$key' is disabled (nothing happens)")
        target.performLongClick()
        settle()
    }

    /**
     * A finger put down on the view at the first of [points] (fractions of its width and height,
     * "x,y"), moved through the others and lifted at the last; with [holdMs] it rests that long
     * before moving (a drag that starts with a long press).
     */
    fun swipe(key: String, points: List<String>, holdMs: Long = 0) {
        val v = find(key) ?: error("no shown view '$key'")
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val xy = points.map { p -> p.split(',').map { it.toFloat() }.let { (fx, fy) -> at[0] + fx * v.width to at[1] + fy * v.height } }
        require(xy.isNotEmpty()) { "swipe needs points x,y (fractions of the view)" }
        val root = v.rootView
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.first, p.second, 0)
            root.dispatchTouchEvent(e); e.recycle()
        }
        send(MotionEvent.ACTION_DOWN, xy[0])
        if (holdMs > 0) idleFor(holdMs) else ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        // as a finger: small steps, a frame apart
        xy.zipWithNext().forEach { (a, b) ->
            for (i in 1..10) {
                send(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * i / 10 to a.second + (b.second - a.second) * i / 10)
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            }
        }
        send(MotionEvent.ACTION_UP, xy.last())
        settle()
    }

    /**
     * Sets a slider or rating bar (a tap where [value] lies on it), a picker wheel (turned to
     * the item shown as [value]), a date picker (yyyy-mm-dd) or a wheel that turns a step a tap
     * (tapped until it shows [value]).
     */
    fun set(key: String, value: String) {
        val v = find(key) ?: error("no shown view '$key'")
        val stars = runCatching { v.javaClass.getMethod("getNumStars").invoke(v) as Int }.getOrNull()
        when {
            v is NumberPicker -> {
                val index = v.displayedValues?.indexOf(value)?.takeIf { it >= 0 }?.plus(v.minValue) ?: value.toInt()
                require(index in v.minValue..v.maxValue) { "'$value' is not on the wheel" }
                // as a turn of the wheel: the listener hears the change
                NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
                    .apply { isAccessible = true }.invoke(v, index, true)
                settle()
            }
            v is DatePicker -> {
                val (y, m, d) = value.split('-').map { it.toInt() }
                v.updateDate(y, m - 1, d)
                settle()
            }
            v is AbsSeekBar || stars != null -> {
                val span = v.width - v.paddingLeft - v.paddingRight
                val fraction = if (stars != null) (value.toFloat() - 0.5f) / stars
                else (value.toFloat() - (v as AbsSeekBar).min) / (v.max - v.min)
                swipe(key, listOf("${(v.paddingLeft + fraction * span) / v.width},0.5"))
            }
            v is TextView && v.isClickable -> {
                val first = v.text.toString()
                while (v.text.toString() != value) {
                    val before = v.text.toString()
                    v.performClick()
                    require(v.text.toString() != before && v.text.toString() != first) { "'$key' does not come to '$value'" }
                }
                settle()
            }
            else -> error("'$key' (${name(v)}) is no slider, rating bar or wheel")
        }
    }

    /** Taps the link (a clickable part of a shown text) with the words [words]. */
    fun link(words: String) {
        for (w in windows().asReversed()) {
            val found = ArrayList<Pair<TextView, ClickableSpan>>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                val text = (v as? TextView)?.text as? Spanned
                text?.getSpans(0, text.length, ClickableSpan::class.java)
                    ?.filter { text.substring(text.getSpanStart(it), text.getSpanEnd(it)).trim().equals(words.trim(), ignoreCase = true) }
                    ?.forEach { found += v to it }
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(w)
            val (view, span) = found.firstOrNull() ?: continue
            span.onClick(view)
            return settle()
        }
        error("no shown link \"$words\"")
    }

    fun type(key: String, text: String) {
        val v = find(key) as? TextView ?: error("no shown text field '$key'")
        v.requestFocus()
        v.text = text
        settle()
    }

    /** The keyboard's action key (Search, Send, Done ...) pressed in the text field [key]: its imeOptions action. */
    fun ime(key: String) {
        val v = find(key) as? TextView ?: error("no shown text field '$key'")
        v.onEditorAction(v.imeOptions and EditorInfo.IME_MASK_ACTION)
        settle()
    }

    /** Types [text] a key at a time, as a keyboard does: into the emptied field [key], then wherever the focus moves. */
    fun keys(key: String, text: String) {
        val first = find(key) as? TextView ?: error("no shown text field '$key'")
        first.requestFocus()
        first.text = ""
        for (c in text) ((first.rootView.findFocus() as? TextView ?: first).editableText ?: error("'$key' takes no typing")).append(c)
        settle()
    }

    fun back() {
        val top = windows().lastOrNull()
        // a dialog takes the key only when it belongs to the activity in front, as on a phone
        val dialog = top?.let { dialogOf(it) }?.takeIf { activityOf(it.context) === current }
        // the back key, pressed and let go, as a phone sends it (onKeyDown/onKeyUp, then onBackPressed)
        val target: android.view.Window.Callback = dialog ?: current ?: error("no activity")
        for (action in listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP))
            target.dispatchKeyEvent(android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK))
        settle()
    }

    /** Saves a PNG of all shown windows; returns the file. */
    fun shot(name: String? = null): File {
        screens.mkdirs()
        val file = File(screens, (name ?: "%02d".format(++shots)).removeSuffix(".png") + ".png")
        val bitmap = drawWindows()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("== screenshot ${file.path} (${bitmap.width}x${bitmap.height})")
        return file
    }

    private fun drawWindows(): Bitmap {
        val ws = windows()
        val base = ws.firstOrNull()
        val w = maxOf(base?.width ?: 0, 1)
        val h = maxOf(base?.height ?: 0, 1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        ws.forEachIndexed { i, v ->
            val lp = v.layoutParams as? WindowManager.LayoutParams
            if (i > 0 && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((255 * lp.dimAmount).toInt(), 0, 0, 0))
            val g = lp?.gravity ?: Gravity.CENTER
            val x = when (g and Gravity.HORIZONTAL_GRAVITY_MASK) { Gravity.LEFT -> 0; Gravity.RIGHT -> w - v.width; else -> (w - v.width) / 2 }
            val y = when (g and Gravity.VERTICAL_GRAVITY_MASK) { Gravity.TOP -> 0; Gravity.BOTTOM -> h - v.height; else -> (h - v.height) / 2 }
            canvas.save()
            canvas.translate((if (i == 0) 0 else x + (lp?.x ?: 0)).toFloat(), (if (i == 0) 0 else y + (lp?.y ?: 0)).toFloat())
            v.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
