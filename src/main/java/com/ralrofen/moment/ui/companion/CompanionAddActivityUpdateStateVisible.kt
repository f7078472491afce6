/*
 * Shows or hides the state and city pickers from a loaded state list, preselecting the first state
 * and loading its cities when any exist.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.db.DbStateEntity
import com.ralrofen.libs.extend.visible

/** 根据州列表是否为空,控制州选项是否可见 */
private fun CompanionAddActivity.updateStateVisibleData(
    dataList: List<DbStateEntity>,
) {
    // 根据州列表是否为空,控制州选项是否可见
    val hasSelectedState = dataList.isNotEmpty()
    stateLayout.visible(hasSelectedState)
    hasState = hasSelectedState
    // 有州数据时,默认选中第一个州并加载其城市列表
    if (hasSelectedState) {
        location.stateId = dataList[0].id
        location.state = dataList[0].name
        updateLocationText()
        if (location.stateId.isNotEmpty()) {
            getCityList(location.stateId)
        }
    }
    // 根据州是否有效,更新城市可见性
    cityLayout.visible(location.stateId.isNotEmpty())
    setRightState()
}
