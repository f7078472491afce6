package com.ralrofen.user.fragment

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.PositiveSinceEditor
import com.ralrofen.user.infoStuff.data.TypeDataProduction

/**
 * Each profile row shows the label for the stored key and opens a picker keyed by a "user[field]"
 * string, so each key must match the one registered with TypeDataProduction.
 */
class EditProfileFragment : BaseFragment(R.layout.fragment_edit_profile) {

    private var positiveSinceEditor: PositiveSinceEditor? = null

    /**
     * Must be assigned before any init method runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userInfo: UserEntity

    private fun initLiveWith() {
        positiveSinceEditor = PositiveSinceEditor(this)
        // The non-null assertion holds because the field was assigned on the line above.
        positiveSinceEditor!!.attach()
    }

    private fun initIncome() {
        // The flag is passed inverted, so a user whose isGold is false gets true.
        pcAnnualIncome.setIsGold(userInfo.isGold.not())
        // 初始化年收入
        val typeIncome = TypeConfig.instance.typeIncome
        // The label is looked up before the filter below reassigns data, so it is found even when
        // the stored key falls under the cut.
        var curContent = typeIncome.getValueByKey(userInfo.income)
        pcAnnualIncome.setContent(curContent)

        // keep options from the certified minimum up, plus the minimum income option itself
        val typeIncome1 = TypeConfig.instance.typeIncome.apply {
            if (pcAnnualIncome.boolean(com.ralrofen.common.R.bool.income_at_least_300000)) {
                // The minimum income key is kept alongside keys at or above the certified minimum.
                // Both limits come from integer resources and are read again for every element.
                data = data.filter { it.key >= pcAnnualIncome.int(com.ralrofen.common.R.integer.minimum_income_certified) || it.key == pcAnnualIncome.int(com.ralrofen.common.R.integer.minimum_income_key)}
            }
        }
        // Registering under the same key the click handler uses makes the dialog offer only the
        // filtered options.
        TypeDataProduction.instance.replaceTypeData("user[income]", typeIncome1)

        pcAnnualIncome.click {
            showStuffDialog("user[income]")
        }

        pcAnnualIncome.visible()
    }

    /**
     * init pcReceivedHpvVaccine view
     */
    private fun initReceivedHpvVaccine() {
        // A boolean resource decides whether the row exists; when it is false the row is gone and
        // no click handler is set.
        if (boolean(com.ralrofen.common.R.bool.is_show_hpv_vaccine)) {
            pcReceivedHpvVaccine.visible()
            // received hpv vaccine
            val typeReceivedHpv = TypeConfig.instance.typeReceivedHpv
            typeReceivedHpv.getValueByKey(userInfo.receivedGardasilVaccine).let {
                pcReceivedHpvVaccine.setContent(it)
            }

            pcReceivedHpvVaccine.click {
                showStuffDialog("user[receivedGardasilVaccine]")
            }
        } else pcReceivedHpvVaccine.gone()
    }

    /**
     * init pcNetWorth view
     */
    private fun initNetWorth() {
        if (boolean(com.ralrofen.common.R.bool.app_need_net_worth)) {
            val typeNetWorth = TypeConfig.instance.typeNetWorth
            pcNetWorth.setContent(typeNetWorth.getValueByKey(userInfo.netWorth))
            // As with income, the gold flag is passed inverted.
            pcNetWorth.setIsGold(userInfo.isGold.not())

            // only offer net worth options from the minimum key up
            val usTypeNetWorth = TypeConfig.instance.typeNetWorth.apply {
                // This gate reads the income flag, not a net worth flag, so net worth is filtered
                // exactly when income is.
                if (pcNetWorth.boolean(com.ralrofen.common.R.bool.income_at_least_300000)) {
                    data = data.filter { it.key >= pcNetWorth.int(com.ralrofen.common.R.integer.minimum_net_worth_key) }
                }
            }
            // The dialog for "user[netWorth]" uses this list, not the unfiltered one.
            TypeDataProduction.instance.replaceTypeData("user[netWorth]", usTypeNetWorth)

            pcNetWorth.click {
                // type netWorth
                showStuffDialog("user[netWorth]")
            }
        } else pcNetWorth.gone()
    }

    private fun initHeight() {
        // height
        val typeHeight = TypeConfig.instance.typeHeight
        typeHeight.getValueByKey(userInfo.height).let {
            pcHeight.setContent(it)
        }
        pcHeight.click {
            showStuffDialog("user[height]")
        }
    }

    private fun initEye() {
        // eye
        val typeEye = TypeConfig.instance.typeEye
        typeEye.getValueByKey(userInfo.eyes).let {
            pcEyeColor.setContent(it)
        }
        pcEyeColor.click {
            showStuffDialog("user[eyes]")
        }
    }

    private fun initHair() {
        // hair
        val typeHair = TypeConfig.instance.typeHair
        typeHair.getValueByKey(userInfo.hair).let {
            pcHairColor.setContent(it)
        }
        pcHairColor.click {
            showStuffDialog("user[hair]")
        }
    }

    private fun initSign() {
        // sign
        val typeSign = TypeConfig.instance.typeSign
        typeSign.getValueByKey(userInfo.sign).let {
            pcSign.setContent(it)
        }
        pcSign.click {
            showStuffDialog("user[sign]")
        }
    }

    private fun initBody() {
        // body
        val typeBody = TypeConfig.instance.typeBody
        typeBody.getValueByKey(userInfo.body).let {
            pcBodyType.setContent(it)
        }
        pcBodyType.click {
            showStuffDialog("user[body]")
        }
    }

    private fun initEducation() {
        // education
        val typeEducation = TypeConfig.instance.typeEducation
        typeEducation.getValueByKey(userInfo.education).let {
            pcEducation.setContent(it)
        }
        pcEducation.click {
            showStuffDialog("user[education]")
        }
    }

    private fun initHavePet() {
        val typePets = TypeConfig.instance.typePets
        typePets.getValueByKey(userInfo.pet).let {
            pcHavePets.setContent(it)
        }
        pcHavePets.click {
            showStuffDialog("user[pet]")
        }
    }

    private fun initEthnicity() {
        // ethnicity
        val typeEthnicity = TypeConfig.instance.typeEthnicity
        typeEthnicity.getValueByKey(userInfo.ethnicity).let {
            pcEthnicity.setContent(it)
        }
        pcEthnicity.click {
            showStuffDialog("user[ethnicity]")
        }
    }

    private fun initLanguage() {
        // language
        val typeLanguage = TypeConfig.instance.typeLanguage
        // Language holds several keys. Their labels are joined with the default ", " separator,
        // and an empty list shows an empty string.
        typeLanguage.getValueListByKey(userInfo.language).joinToString().let {
            pcLanguages.setContent(it)
        }
        pcLanguages.click {
            showStuffDialog("user[language]")
        }
    }

    private fun initReligion() {
        // religion
        val typeReligion = TypeConfig.instance.typeReligion
        typeReligion.getValueByKey(userInfo.religion).let {
            pcReligion.setContent(it)
        }
        pcReligion.click {
            showStuffDialog("user[religion]")
        }
    }

    private fun initSmoke() {
        // smoking
        val typeSmoke = TypeConfig.instance.typeSmoke
        typeSmoke.getValueByKey(userInfo.smoke).let {
            pcSmoking.setContent(it)
        }
        pcSmoking.click {
            showStuffDialog("user[smoke]")
        }
    }

    private fun initDrink() {
        // drinking
        val typeDrink = TypeConfig.instance.typeDrink
        typeDrink.getValueByKey(userInfo.drink).let {
            pcDrinking.setContent(it)
        }
        pcDrinking.click {
            showStuffDialog("user[drink]")
        }
    }

    private fun initHaveChildren() {
        // have children
        val typeHaveChildren = TypeConfig.instance.typeHaveChildren
        typeHaveChildren.getValueByKey(userInfo.haveChildren).let {
            pcHaveChildren.setContent(it)
        }
        pcHaveChildren.click {
            showStuffDialog("user[haveChildren]")
        }
    }

    private fun initWantChildren() {
        // want children
        val typeWantChildren = TypeConfig.instance.typeWantChildren
        typeWantChildren.getValueByKey(userInfo.wantChildren).let {
            pcWantChildren.setContent(it)
        }
        pcWantChildren.click {
            showStuffDialog("user[wantChildren]")
        }
    }
}
