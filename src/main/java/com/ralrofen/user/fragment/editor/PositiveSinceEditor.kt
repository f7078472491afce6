/*
 * Shows the living-with and positive-since profile rows when the need_living_with resource is
 * true, and opens a chooser dialog keyed by the profile field for each row. The positive-since
 * choices are filtered to years from the user's birth year onward. The filtered list is registered
 * with TypeDataProduction under the same key the dialog receives. autoChangePositiveSince filters
 * again for a new birth time and moves a stored year that now falls before birth.
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.infoStuff.StuffInfoDialog
import com.ralrofen.user.infoStuff.data.TypeDataProduction

/**
 * @Desc Living With & Positive Since
 */
class PositiveSinceEditor(fragment: Fragment) : BaseEditor(fragment) {
    /**
     * Holds the most recent filtered year list; initPositiveSince and autoChangePositiveSince both
     * rebuild it.
     */
    private var limitYearData: TypeEntityList? = null
    private val pcLivingWith: ProfileChooseItemView by bind(R.id.pc_living_with)
    private val pcPositiveSince: ProfileChooseItemView by bind(R.id.pc_positive_since)

    override fun attach() {
        if (com.ralrofen.common.R.bool.need_living_with.boolean()) {
            (root as EditProfileFragment).stuffUiHelper?.run {
                addView(pcLivingWith)
                addView(pcPositiveSince)
            }
            initLivingWith()
            initPositiveSince()
            pcLivingWith.visible()
            pcPositiveSince.visible()
        } else {
            pcLivingWith.gone()
            pcPositiveSince.gone()
        }
    }

    private fun initPositiveSince() {
        // Key 0 means no value, so the row shows empty content.
        val content = if (userInfo.positiveSince != 0L)
            TypeConfig.instance.typePositiveSince.getValueByKey(userInfo.positiveSince) else ""

        limitYearData = limitYear()
        TypeDataProduction.instance.replaceTypeData(
            "user[positiveSince]",
            limitYearData!!
        )
        pcPositiveSince.setContent(content)
        pcPositiveSince.click {
            val dialog = StuffInfoDialog.newInstance("user[positiveSince]")
            dialog.show(root.childFragmentManager)
        }
    }

    private fun initLivingWith() {
        // The disability key maps to a value list, and getMultiData turns that list into the row
        // text.
        val multi = TypeConfig.instance.typeDisability.getValueListByKey(userInfo.disability)
            .getMultiData()
        pcLivingWith.setContent(multi)
        pcLivingWith.click {
            val dialog = StuffInfoDialog.newInstance("user[disability]")
            dialog.show(root.childFragmentManager)
        }
    }

    fun autoChangePositiveSince(year: Long, ms: Long) {
        limitYearData = limitYear(ms)
        TypeDataProduction.instance.replaceTypeData(
            "user[positiveSince]",
            limitYearData!!
        )
        // Keys 0 and -2 are left alone, and any other stored year before the new birth year is
        // replaced. Stored 2005 with birth year 2010 becomes 2010; stored 1970 with birth year
        // 1978 becomes -1, because 1978 is at or below 1980.
        if (userInfo.positiveSince != 0L && userInfo.positiveSince != -2L && year > userInfo.positiveSince) {
            val changePositiveSince = if (year <= DEFAULT_FLOOR_YEAR) -1L else year
            userInfo.positiveSince = changePositiveSince
            val positiveContent =
                TypeConfig.instance.typePositiveSince.getValueByKey(changePositiveSince)
            pcPositiveSince.setContent(positiveContent)
            updateProfile("user[positiveSince]", changePositiveSince.toString())
        }
    }

    private fun limitYear(usrBirthTime: Long? = null): TypeEntityList {

        val positiveTypeEntityList = TypeConfig.instance.typePositiveSince
        var birthdayStr = userInfo.birthday
        // A leading '-' from a negative timestamp is stripped only for the digit check; toLong
        // still reads the signed original.
        if (birthdayStr.indexOf("-") == 0)
            birthdayStr = birthdayStr.substring(1)

        val usrAge = when {
            usrBirthTime != null -> usrBirthTime
            // The stored birthday is in seconds and becomes milliseconds here; without a usable
            // birthday the full, unfiltered list is returned.
            birthdayStr.myIsDigitsOnly() -> userInfo.birthday.toLong() * 1000
            else -> return positiveTypeEntityList
        }
        // The birth year is the text before the first '-' of the formatted date.
        val birthYear = DateUtils.timeStampToString(usrAge).split("-")[0].toInt()
        // Keeps years from the birth year onward, always keeps -2, and keeps -1 only when the
        // birth year is 1980 or earlier. Birth year 1990 keeps 1990 and later plus -2.
        val limitData = positiveTypeEntityList.data.filter {
            var flag = true
            if (it.key < birthYear)
                flag = false
            if (it.key == -1L && birthYear <= DEFAULT_FLOOR_YEAR)
                flag = true
            if (it.key == -2L)
                flag = true
            flag
        }

        return TypeEntityList(positiveTypeEntityList.isBinary, limitData)
    }

    companion object {
        /**
         * Birth years up to this value map to key -1, both in the filter and in
         * autoChangePositiveSince.
         */
        private const val DEFAULT_FLOOR_YEAR = 1980
    }
}
