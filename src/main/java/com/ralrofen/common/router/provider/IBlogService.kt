package com.ralrofen.common.router.provider

/**
 * What the app center tab asks of the blog list page it shows (route "/blog/list", BlogFragment):
 * reload it after the sort filter changed, and whether a load is running (the filter is not
 * changed meanwhile). Not an ARouter IProvider: the route must stay a fragment route, so each
 * go("/blog/list") makes a new page.
 */
interface IBlogService {
    fun refreshPage()

    fun isRequesting(): Boolean
}
