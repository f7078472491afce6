package com.ralrofen.common.guide

import android.view.View
import android.view.ViewGroup

/**
 * One step of a [GuideHelper] guide. The helper asks it for its overlay view, then reports where
 * the overlay and the [targetView] lie (in the overlay's coordinates) whenever the layout changes.
 * A step with no target ([targetView] null) gets no target bounds.
 */
abstract class GuideProvider(val targetView: View?) {

    internal var helper: GuideHelper? = null

    /** The step's view, added to the guide overlay [group]. */
    abstract fun onCreateView(group: ViewGroup): View

    /** Called once the view from [onCreateView] is in the overlay. */
    open fun onViewCreated(view: View) {}

    /** A step that answers false is skipped. */
    abstract fun enable(): Boolean

    /** The overlay's size and the target's bounds in it (all 0 without a target). */
    abstract fun onGuideBoundsChanged(width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int)

    /** The target's bounds in the overlay. */
    abstract fun onTargetBoundsChange(left: Int, top: Int, right: Int, bottom: Int)

    /** Ends this step and shows the next one (or ends the guide). */
    fun callNextStep() {
        helper?.next(this)
    }
}
