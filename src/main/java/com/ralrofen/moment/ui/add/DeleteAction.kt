package com.ralrofen.moment.ui.add

/**
 * Invoking this object just runs the delete function it was built with.
 */
internal class DeleteAction(private val delete:()->Unit):()->Unit{
    override fun invoke() {
        delete()
    }
}
