package com.ralrofen.common.data.config

/** Several option texts shown as one ("a, b, c"). */
fun getMultiData(dataList: List<String>): String = dataList.joinToString()

/** The same as [getMultiData], called on the list: list.getMultiData(). */
@JvmName("multiDataOf")
fun List<String>.getMultiData(): String = getMultiData(this)
