/*
 * Loads contest entries once, when constructed, and tags each with blogType 1. It hands them
 * either to the constructor callback when the response arrives or to a caller of getContest. The
 * shared added flag decides which path delivers.
 */
package com.ralrofen.blog.ui.contest

import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class ContestDataGenerator(private val addContestInvoke: (List<BlogEntity>) -> Unit) {
    init {
        request()
    }

    private var added: Boolean = false
    private val contests: MutableList<BlogEntity> = ArrayList()

    private fun request () {
        ApiService.api
            .getContest()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    if (it.isNotEmpty()) {
                        contests.addAll(it)
                        contests.forEach {
                            contest -> contest.blogType = 1
                        }
                        // Only fires if getContest has not already handed out a filled list.
                        if (!added) addContestInvoke(contests)
                    }
                }
            ))
    }

    fun getContest(): List<BlogEntity> {
        // Set only when the list is non-empty. A call made before the response arrives returns an
        // empty list and still leaves the callback to fire later.
        if (contests.isNotEmpty()) added = true
        return contests
    }
}
