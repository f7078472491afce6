/*
 * Gives the fragment the host activity's ViewModelStore, so ViewModels stored there are
 * activity-scoped.
 */
package com.ralrofen.discover.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityStoreProducer(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
