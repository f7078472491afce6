package com.ralrofen.common.util

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.libs.BaseApplication
import java.util.Locale

/**
 * The countries' dialing codes (res/raw/phone_codes.csv: ISO country, code, English name), in
 * name order, and the one of the device's country.
 */
class PhoneCodeUtils private constructor() {

    companion object {
        private val shared: PhoneCodeUtils by lazy { PhoneCodeUtils() }

        @JvmStatic
        fun getInstance(): PhoneCodeUtils = shared

        /** Used when the device's country is not in the list. */
        private const val DEFAULT_COUNTRY = "US"
    }

    /** ISO country -> entry, in file order. */
    private val byCountry: Map<String, PhoneCodeEntity> by lazy {
        BaseApplication.gContext.resources.openRawResource(R.raw.phone_codes).bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.associate { line ->
                val (iso, code, name) = line.split(',', limit = 3)
                iso to PhoneCodeEntity(code.toInt(), name)
            }
        }
    }

    /** A new list each time, so callers may change it. */
    val phoneCodeBeans: MutableList<PhoneCodeEntity>
        @JvmName("phoneCodeBeansProperty")
        get() = byCountry.values.map { it.copy() }.toMutableList()

    fun getPhoneCodeBeans(): MutableList<PhoneCodeEntity> = phoneCodeBeans

    /** The device's country, or the United States. */
    val localePhoneCodeBean: PhoneCodeEntity
        @JvmName("localePhoneCodeBeanProperty")
        get() = (byCountry[Locale.getDefault().country.uppercase(Locale.ROOT)] ?: byCountry.getValue(DEFAULT_COUNTRY)).copy()

    fun getLocalePhoneCodeBean(): PhoneCodeEntity = localePhoneCodeBean
}
