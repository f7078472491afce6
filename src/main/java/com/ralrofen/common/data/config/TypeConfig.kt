package com.ralrofen.common.data.config

/**
 * The option lists of the profile fields, shared by the whole app.
 */
class TypeConfig private constructor() {

    companion object {
        val instance: TypeConfig by lazy { TypeConfig() }

        @JvmName("instanceOf")
        fun getInstance(): TypeConfig = instance
    }

    var typeGender = TypeEntityList()
}
