/*
 * Lets a fragment build ViewModels with its hosting activity's default factory, which is read
 * again on each call.
 */
package com.ralrofen.user.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Produces the hosting activity's default [ViewModelProvider.Factory].
 */
class ActivityViewModelFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    /**
     * Throws if the fragment is not attached.
     */
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
