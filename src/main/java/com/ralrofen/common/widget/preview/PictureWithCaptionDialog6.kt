package com.ralrofen.common.widget.preview

internal object PictureWithCaptionDialog6 :(Int)->Unit{
    /**
     * Ignores its argument and does nothing.
     */
    override fun invoke(it: Int) {
    }
}
