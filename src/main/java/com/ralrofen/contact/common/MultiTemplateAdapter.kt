package com.ralrofen.contact.common

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.ListUserEntity

/**
 * The contact lists' adapter: user rows and template rows (boost banner, section text) share one
 * list of [ListUserEntity]. A template row carries the userId "-1".
 */
class MultiTemplateAdapter : BaseProviderMultiAdapter<ListUserEntity>() {

    override fun getItemType(data: List<ListUserEntity>, position: Int): Int =
        if (data[position].userId == TEMPLATE_USER_ID) TYPE_TEMPLATE else TYPE_USER

    companion object {
        const val TEMPLATE_USER_ID = "-1"
        const val TYPE_USER = 1
        const val TYPE_TEMPLATE = 2
    }
}
