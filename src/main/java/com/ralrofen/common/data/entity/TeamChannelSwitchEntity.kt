/*
 * Wraps a single integer result, ret, which defaults to 0 when not given.
 */
package com.ralrofen.common.data.entity

data class TeamChannelSwitchEntity(var ret: Int = 0)
