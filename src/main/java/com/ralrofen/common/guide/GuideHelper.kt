/*
 * Runs guide steps in one full-screen FrameLayout added to the activity's content view. show()
 * adds the overlay, hooks the global-layout listener and the lifecycle observer, then showNext()
 * walks the provider list, skipping disabled steps, swapping each step's view in and linking the
 * step back through its helper field. Every layout pass goes to reportBounds, which turns the
 * target's window position into overlay coordinates and notifies the step only when something
 * moved. next() advances only for the current step, so a call from an earlier step does nothing.
 */
package com.ralrofen.common.guide

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Shows guide steps ([GuideProvider]) one after another in an overlay over the activity's
 * content. Each step ends with [GuideProvider.callNextStep]; after the last one the overlay goes
 * away and the all-done callback runs. With [withLifecycle] the guide is dropped (without the
 * callback) when that owner is destroyed.
 */
class GuideHelper private constructor(private val activity: Activity) {

    private val providers = mutableListOf<GuideProvider>()
    private var allDone: (() -> Unit)? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var overlay: FrameLayout? = null
    private var current: GuideProvider? = null
    private var currentView: View? = null
    /**
     * Starts at -1 so the first ++index in showNext lands on 0.
     */
    private var index = -1
    /**
     * The last reported target box and overlay size, compared in reportBounds to skip repeated
     * callbacks; -1 matches no real size.
     */
    private val lastTarget = Rect()
    private var lastWidth = -1
    private var lastHeight = -1

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) dismiss()
    }

    /**
     * Fires on every layout of the overlay's tree; reportBounds drops the passes where nothing
     * changed.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { reportBounds(false) }

    fun withLifecycle(owner: LifecycleOwner): GuideHelper {
        lifecycleOwner = owner
        return this
    }

    fun addProvider(provider: GuideProvider): GuideHelper {
        providers += provider
        return this
    }

    fun setAllDoneCallback(callback: () -> Unit): GuideHelper {
        allDone = callback
        return this
    }

    fun show() {
        // A second show() while the overlay exists does nothing, as does one on a finishing or
        // destroyed activity.
        if (overlay != null || activity.isFinishing || activity.isDestroyed) return
        if (lifecycleOwner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        overlay = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The overlay takes every touch, so nothing under the guide is tapped by mistake.
            isClickable = true
            isFocusable = true
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
        content.addView(overlay)
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
        showNext()
    }

    internal fun next(from: GuideProvider) {
        if (from === current) showNext()
    }

    private fun showNext() {
        val group = overlay ?: return
        currentView?.let { group.removeView(it) }
        // Clearing the old step's helper makes its later callNextStep a no-op.
        current?.helper = null
        currentView = null
        current = null
        while (++index < providers.size) {
            val provider = providers[index]
            if (!provider.enable()) continue
            provider.helper = this
            current = provider
            val view = provider.onCreateView(group)
            group.addView(view)
            currentView = view
            provider.onViewCreated(view)
            // Posted so the bounds are read after the new view is laid out; force reports them
            // even if the target has not moved.
            group.post { reportBounds(true) }
            return
        }
        finish()
    }

    /** Tells the current step where the overlay and its target are, when that changed or [force]. */
    private fun reportBounds(force: Boolean) {
        val group = overlay ?: return
        val provider = current ?: return
        val target = provider.targetView
        val rect = Rect()
        // A missing or detached target leaves rect at all zeros.
        if (target != null && target.isAttachedToWindow) {
            val groupLoc = IntArray(2).also { group.getLocationInWindow(it) }
            val targetLoc = IntArray(2).also { target.getLocationInWindow(it) }
            // Example: overlay at window (0, 80) and target at (40, 300) give left 40, top 220 in
            // the overlay.
            val left = targetLoc[0] - groupLoc[0]
            val top = targetLoc[1] - groupLoc[1]
            rect.set(left, top, left + target.width, top + target.height)
        }
        if (!force && rect == lastTarget && group.width == lastWidth && group.height == lastHeight) return
        lastTarget.set(rect)
        lastWidth = group.width
        lastHeight = group.height
        if (target != null) provider.onTargetBoundsChange(rect.left, rect.top, rect.right, rect.bottom)
        provider.onGuideBoundsChanged(group.width, group.height, rect.left, rect.top, rect.right, rect.bottom)
    }

    private fun finish() {
        removeOverlay()
        allDone?.invoke()
    }

    /** Drops the guide without running the all-done callback. */
    fun dismiss() {
        current?.helper = null
        current = null
        // With the index at the end, no further step can be shown.
        index = providers.size
        removeOverlay()
    }

    private fun removeOverlay() {
        // Removed here so a later destroy event does not call dismiss on an ended guide.
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        overlay?.let {
            it.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            (it.parent as? ViewGroup)?.removeView(it)
        }
        overlay = null
        currentView = null
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): GuideHelper = GuideHelper(activity)
    }
}
