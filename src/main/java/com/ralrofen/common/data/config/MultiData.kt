package com.ralrofen.common.data.config

/** Several option texts shown as one ("a, b, c"). */
fun getMultiData(dataList: List<String>): String = dataList.joinToString()
