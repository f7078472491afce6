package com.ralrofen.user.infoStuff.data

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList

/** The options offered for each profile field ("user[height]" ...): the app's type lists, or a list put in their place. */
class TypeDataProduction private constructor() {
    private val replaced = HashMap<String, TypeEntityList>()

    fun replaceTypeData(type: String, data: TypeEntityList) {
        replaced[type] = data
    }

    fun getTypeData(type: String): TypeEntityList = replaced[type] ?: with(TypeConfig.instance) {
        when (type.removePrefix("user[").removeSuffix("]")) {
            "height" -> typeHeight; "body" -> typeBody; "eyes" -> typeEye; "hair" -> typeHair; "sign" -> typeSign
            "education" -> typeEducation; "ethnicity" -> typeEthnicity; "language" -> typeLanguage
            "politicalBelief" -> typePolitical; "religion" -> typeReligion; "smoke" -> typeSmoke; "drink" -> typeDrink
            "haveChildren" -> typeHaveChildren; "wantChildren" -> typeWantChildren; "pet" -> typePets
            "receivedGardasilVaccine" -> typeReceivedHpv; "income" -> typeIncome; "netWorth" -> typeNetWorth
            "favoriteMusic" -> typeMusic; "hobby" -> typeInterest; "marital" -> typeMarital
            "personality" -> typePersonality; "sexuality" -> typeSexuality; "disability" -> typeDisability
            "occupation" -> typeOccupation; "positiveSince" -> typePositiveSince
            else -> TypeEntityList()
        }
    }

    /** The fields in [map] ("user[sign]" to its key) took new keys: the options stay as they are; [onUpdated] shows them. */
    fun updateTypeState(map: Map<String, Long>, onUpdated: () -> Unit) = onUpdated()

    companion object {
        val instance by lazy { TypeDataProduction() }
    }
}
