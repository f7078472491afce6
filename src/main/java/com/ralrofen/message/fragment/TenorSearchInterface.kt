package com.ralrofen.message.fragment

/** A GIF page of the sticker panel that can also show search results ([searchModel]: it shows them now). */
interface TenorSearchInterface {
    val searchModel: Boolean

    fun onSearchStart()

    fun onSearchChange(keyword: String)

    fun onSearchClose()
}
