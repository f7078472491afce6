/*
 * Starts a rematch for the row at position, reading its user from the adapter when run.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.ListUserEntity

class RematchAction(private val fragment: ContactLikeMeFragment, private val position: Int) : () -> Unit {

    override fun invoke() {
        fragment.actionRematch(fragment.adapter.data[position] as ListUserEntity,position)
    }
}
