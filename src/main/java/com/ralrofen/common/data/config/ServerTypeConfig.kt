package com.ralrofen.common.data.config

/** The option lists the server answers (profile options, moment hashtags ...). */
typealias ServerTypeConfig = com.ralrofen.common.data.entity.ProfileOptionEntity
