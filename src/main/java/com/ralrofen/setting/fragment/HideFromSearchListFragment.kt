package com.ralrofen.setting.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.setting.R
import io.reactivex.Flowable

/** The members I hid from my search (second tab of the block list); "Unhide" shows one again. */
class HideFromSearchListFragment : BlockListFragment() {

    override val actionText: Int = R.string.label_unhide

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> = ApiService.api.getHiddenFromSearchUsers(pageNum)

    override fun undo(user: ListUserEntity): Flowable<HttpResult<BooleanEntity>> = ApiService.api.unHideProfileFromSearch(user.userId)

    override fun undone(user: ListUserEntity) {}
}
