/*
 * Holds three drift-bottle counters: beachCount, pickCount and throwCount, each zero by default.
 */
package com.ralrofen.common.data.entity

data class BottleCountEntity(var beachCount: Int = 0, var pickCount: Int = 0, var throwCount: Int = 0)
