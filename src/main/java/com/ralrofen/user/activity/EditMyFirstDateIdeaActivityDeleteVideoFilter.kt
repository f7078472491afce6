package com.ralrofen.user.activity

/**
 * Keeps every entry except the "photo_placeHolder" marker, dropping placeholders.
 */
object EditMyFirstDateIdeaActivityDeleteVideoFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it != "photo_placeHolder"
    }
}
