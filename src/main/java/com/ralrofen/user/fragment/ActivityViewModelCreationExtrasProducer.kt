/*
 * Supplies creation extras for an activity-scoped ViewModel. A caller-supplied producer's result
 * is used first, and the hosting activity's defaults fill in when that producer is absent or
 * returns null.
 */
package com.ralrofen.user.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Produces [CreationExtras], falling back to the activity's default creation extras.
 */
class ActivityViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        return if (producer != null) {
            // requireActivity throws when the fragment is not attached, in both branches.
            producer.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
        } else {
            fragment.requireActivity().defaultViewModelCreationExtras
        }
    }
}
