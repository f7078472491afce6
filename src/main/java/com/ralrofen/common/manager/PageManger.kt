package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData

/**
 * Which main tab (route path of the tab) and which sub page inside it should show. MainActivity
 * observes mainPage/mainPageByIndex, the tabs observe subPage/subPageByIndex.
 */
class PageManger private constructor() {

    companion object {
        val instance: PageManger by lazy { PageManger() }

        @JvmName("instanceOf")
        fun getInstance(): PageManger = instance
    }

    val mainPage = MutableLiveData<String>()
    val subPage = MutableLiveData<String>()
    val mainPageByIndex = MutableLiveData<Int>()
    val subPageByIndex = MutableLiveData<Int>()
    val isConversationTab = MutableLiveData(false)

    /** [isConversationTab] in call form (the vararg keeps it apart from the property's getter). */
    fun isConversationTab(vararg none: Unit): MutableLiveData<Boolean> = isConversationTab

    @JvmName("mainPageData")
    fun getMainPage(): MutableLiveData<String> = mainPage

    @JvmName("subPageData")
    fun getSubPage(): MutableLiveData<String> = subPage
}
