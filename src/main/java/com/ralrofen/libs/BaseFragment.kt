package com.ralrofen.libs

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.toolbar.ToolbarView
import io.reactivex.FlowableTransformer

/**
 * Base of every fragment. The layout comes from the constructor argument, [getLayoutResId] or
 * [layoutResId]; views are set up in [initView], which gets the inflated layout.
 *
 * The layout is placed under a [ToolbarView] that stays hidden until [getToolbar] (or [toolbar])
 * is first used.
 */
abstract class BaseFragment(private val contentLayoutId: Int = 0) : Fragment() {

    /** The layout of the fragment; overriding this takes precedence over [getLayoutResId]. */
    open val layoutResId: Int?
        get() = null

    /** The layout of the fragment; by default the one given to the constructor. */
    open fun getLayoutResId(): Int = contentLayoutId

    /** Runs once the view is created, with the inflated layout. */
    open fun initView(root: View) {}

    private var contentView: View? = null

    /** The inflated layout (valid between onCreateView and onDestroyView). */
    val mRoot: View get() = contentView ?: requireView()
    private var toolbarView: ToolbarView? = null
    private var loadingDialog: LoadingDialog? = null

    /** True while the loading dialog of [showLoading] is on screen. */
    fun isLoadingShowing(): Boolean = loadingDialog?.isShowing == true

    val toolbar: ToolbarView
        @JvmName("toolbarProperty")
        get() = getToolbar()

    /** The title bar above the layout; it becomes visible on first use. */
    fun getToolbar(): ToolbarView {
        val view = toolbarView ?: ToolbarView(requireContext()).also { toolbarView = it }
        view.visibility = View.VISIBLE
        return view
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = layoutResId ?: getLayoutResId()
        if (layout == 0) {
            return super.onCreateView(inflater, container, savedInstanceState)
        }
        val content = inflater.inflate(layout, container, false)
        contentView = content
        val root = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        val bar = toolbarView ?: ToolbarView(inflater.context).also {
            toolbarView = it
            it.visibility = View.GONE
        }
        (bar.parent as? ViewGroup)?.removeView(bar)
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(contentView ?: view)
    }

    override fun onDestroyView() {
        dismissLoading()
        contentView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        loadingDialog = null
        super.onDestroy()
    }

    /** Finds a view in this fragment's layout. */
    fun <T : View> findViewById(@IdRes id: Int): T {
        val root = contentView ?: requireView()
        return root.findViewById(id)
    }

    /** Like findViewById, but null when the layout has no such view. */
    fun <T : View> findViewByIdMyBeNull(@IdRes id: Int): T? = (contentView ?: view)?.findViewById(id)

    /** Shows the loading dialog, or hides it when [show] is false. */
    fun showLoading(show: Boolean = true) {
        if (!show) {
            dismissLoading()
            return
        }
        runOnMain {
            val ctx = context ?: return@runOnMain
            val host = activity
            if (host == null || host.isFinishing || host.isDestroyed) return@runOnMain
            val dialog = loadingDialog ?: LoadingDialog(ctx).also { loadingDialog = it }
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

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            activity?.runOnUiThread(block)
        }
    }
}
