package com.ralrofen.common.data.entity

/** The discover search filter as the filter screens name it. */
typealias FilterEntity = com.ralrofen.common.data.SearchFilterEntity
