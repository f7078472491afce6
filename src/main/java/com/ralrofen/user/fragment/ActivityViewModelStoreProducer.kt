/*
 * Hands a fragment its activity's ViewModelStore, so the ViewModels it gets are shared with
 * anything else using that store.
 */
package com.ralrofen.user.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Produces the hosting activity's [ViewModelStore].
 */
class ActivityViewModelStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    /**
     * Requires an attached fragment.
     */
    override fun invoke(): ViewModelStore =
        fragment.requireActivity().viewModelStore
}
