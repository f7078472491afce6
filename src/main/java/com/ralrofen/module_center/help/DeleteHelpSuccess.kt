/*
 * Handles the response to deleting a help post: on success it clears the shared user help data,
 * broadcasts the deleted item and closes the detail screen; otherwise it shows the offline toast.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

class DeleteHelpSuccess(
    private val item: ItemHelpCenterEntity,
    private val activity: DetailHelpCenterActivity
) : (BooleanEntity) -> Unit {


    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            // Observers of userHelpData receive a fresh, empty entity.
            HelpCenterManager.instance.userHelpData.value =
                HelpCenterEntity()
            EventBusHelper.post(item)
            activity.finish()
        } else
            ToastUtils.textToast(com.ralrofen.common.R.string.network_offline)
    }
}
