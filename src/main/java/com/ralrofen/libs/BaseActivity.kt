package com.ralrofen.libs

import android.content.res.Resources
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.SPUtils
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper
import io.reactivex.FlowableTransformer

/**
 * Base of every screen. Subclasses give their layout through [getLayoutId] (or [layoutId]) and
 * set up their views in [initView].
 *
 * The layout is placed under a [ToolbarView] that stays hidden until [getToolbar] (or [toolbar])
 * is first used.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Touch listener that fragments register to hide the keyboard when the user touches outside
     * their input field. The activity forwards touches to it from dispatchTouchEvent.
     */
    interface DismissKeyBord {
        fun dispatchTouchEventToFragment(ev: MotionEvent)
    }

    private val dismissKeyBordList = mutableListOf<DismissKeyBord>()

    /** Forwards a touch to every registered [DismissKeyBord]; null while none is registered. */
    protected val dismissKeyBord: DismissKeyBord?
        get() = if (dismissKeyBordList.isEmpty()) null else object : DismissKeyBord {
            override fun dispatchTouchEventToFragment(ev: MotionEvent) {
                dismissKeyBordList.toList().forEach { it.dispatchTouchEventToFragment(ev) }
            }
        }

    fun registerDismissKeyBord(dismissKeyBord: DismissKeyBord) {
        if (!dismissKeyBordList.contains(dismissKeyBord)) {
            dismissKeyBordList.add(dismissKeyBord)
        }
    }

    /** The layout of the screen; overriding this takes precedence over [getLayoutId]. */
    open val layoutId: Int?
        get() = null

    /** The layout of the screen; 0 means the screen sets no layout. */
    open fun getLayoutId(): Int = 0

    /** The screen's bottom navigation bar, if it has one (the main tab screen). */
    open fun getBottomNavigation(): View? = null

    /** Runs in onCreate before the layout is set. */
    open fun initBeforeSetContent() {}

    /** Runs in onCreate once the layout is set. */
    open fun initView() {}

    private var toolbarView: ToolbarView? = null
    private var loadingDialog: LoadingDialog? = null

    val toolbar: ToolbarView
        @JvmName("toolbarProperty")
        get() = getToolbar()

    /** The title bar above the layout; it becomes visible on first use. */
    fun getToolbar(): ToolbarView {
        val view = toolbarView ?: ToolbarView(this).also { toolbarView = it }
        view.visibility = View.VISIBLE
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStackManager.getInstance().addActivity(this)
        initBeforeSetContent()
        val layout = layoutId ?: getLayoutId()
        if (layout != 0) {
            setContentView(wrapWithToolbar(LayoutInflater.from(this).inflate(layout, null, false)))
        }
        initView()
    }

    private fun wrapWithToolbar(content: View): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val bar = toolbarView ?: ToolbarView(this).also {
            toolbarView = it
            it.visibility = View.GONE
        }
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    /**
     * Applies the text size chosen in the settings (FONT_USER_SET_CONFIG, which the text size
     * screen saves) on every resource lookup; screens that pin fontScale to 1.0 override this.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val fontScale = SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1f)
        if (res.getBoolean(R.bool.app_can_change_text_size_in_app) && res.configuration.fontScale != fontScale) {
            val config = res.configuration
            config.fontScale = fontScale
            res.updateConfiguration(config, res.displayMetrics)
        }
        return res
    }

    override fun onStart() {
        super.onStart()
        ActivityStackManager.getInstance().onActivityStarted()
    }

    override fun onResume() {
        super.onResume()
        ActivityStackManager.getInstance().onActivityResumed(this)
    }

    override fun onPause() {
        ActivityStackManager.getInstance().onActivityPaused(this)
        super.onPause()
    }

    override fun onStop() {
        ActivityStackManager.getInstance().onActivityStopped()
        super.onStop()
    }

    override fun onDestroy() {
        dismissLoading()
        loadingDialog = null
        dismissKeyBordList.clear()
        EventBusHelper.unregister(this)
        ActivityStackManager.getInstance().removeActivity(this)
        super.onDestroy()
    }

    /** Subscribes this screen to EventBus; onDestroy unsubscribes it. */
    fun registerEventBus() {
        EventBusHelper.register(this)
    }

    /** A short toast of [message] (none when null). */
    fun showToast(message: String?) {
        message?.let { android.widget.Toast.makeText(this, it, android.widget.Toast.LENGTH_SHORT).show() }
    }

    /** Shows the loading dialog, or hides it when [show] is false. */
    fun showLoading(show: Boolean = true) {
        if (!show) {
            dismissLoading()
            return
        }
        runOnMain {
            if (isFinishing || isDestroyed) return@runOnMain
            val dialog = loadingDialog ?: LoadingDialog(this).also { loadingDialog = it }
            if (!dialog.isShowing) dialog.show()
        }
    }

    fun dismissLoading() {
        runOnMain {
            loadingDialog?.let { if (it.isShowing) it.dismiss() }
        }
    }

    fun hideLoading() = dismissLoading()

    /** Shows the loading dialog while the request runs and hides it however the request ends. */
    fun <T> withLoading(): FlowableTransformer<T, T> = FlowableTransformer { upstream ->
        upstream.doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }
    }

    /** Tells the user what went wrong with a request ([e]'s message); [retry] and [onShown] run after, when given. */
    fun handleError(e: Throwable, retry: (() -> Unit)?, onShown: (() -> Unit)?) {
        e.message?.takeIf { it.isNotEmpty() }?.let { android.widget.Toast.makeText(this, it, android.widget.Toast.LENGTH_SHORT).show() }
        onShown?.invoke()
        retry?.invoke()
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else runOnUiThread(block)
    }
}
