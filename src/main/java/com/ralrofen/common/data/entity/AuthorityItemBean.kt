package com.ralrofen.common.data.entity

/** One member perk: its title and description. */
data class AuthorityItemBean(var title: String = "", var content: String? = null)
