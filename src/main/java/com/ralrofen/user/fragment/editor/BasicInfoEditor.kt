/*
 * Fills and wires two profile rows, relationship and sexuality, from the shared userInfo. attach
 * must run after the fragment's view exists, because both rows are bound lazily from it. Sexuality
 * is picked in a single-choice bottom dialog and saved through the queued upload service.
 * Relationship is handed to StuffInfoDialog under the key "user[marital]".
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.infoStuff.StuffInfoDialog

class BasicInfoEditor(fragment: Fragment) : BaseEditor(fragment) {

    private val pcRelationship by bind<ProfileChooseItemView>(R.id.pc_relationship)
    internal val pcSexuality by bind<ProfileChooseItemView>(R.id.pc_sexuality)

    /**
     * root is cast to EditProfileFragment, so this editor works only inside that fragment. The
     * relationship row is given to its stuffUiHelper when that helper is not null.
     */
    override fun attach() {
        (root as EditProfileFragment).stuffUiHelper?.addView(pcRelationship)
        initRelationShip()
        initSexuality()
    }

    private fun initSexuality() {
        // Visibility follows a boolean resource, but the content and click handler are set up
        // either way.
        pcSexuality.visible(boolean__4(com.ralrofen.common.R.bool.is_bc_genders))
        pcSexuality.setContent(TypeConfig.getInstance().typeSexuality.getValueByKey(userInfo.sexuality))
        // On a pick, userInfo and the row text change first, then the value is sent as
        // "user[sexuality]". The dialog offers no skip and takes one choice.
        pcSexuality.click {
            BottomSelectedDialog(
                context = pcSexuality.context,
                valueList = TypeConfig.getInstance().typeSexuality,
                mSelectAge = userInfo.sexuality,
                hasSkip = false,
                selectNum = 1,
                subTitle = "",
                title = string(com.ralrofen.common.R.string.label_sexuality),
                onCancel = {},
                onItemClick = {
                    userInfo.sexuality = it
                    pcSexuality.setContent(
                        TypeConfig.getInstance().typeSexuality.getValueByKey(
                            userInfo.sexuality
                        )
                    )
                    updateProfile("user[sexuality]", it.toString())
                },
                supportTouchEmpty = false
            ).show()
        }
    }

    private fun initRelationShip() {
        pcRelationship.setContent(
            TypeConfig.getInstance().typeMarital.getValueByKey(
                userInfo.marital
            )
        )
        pcRelationship.click {
            StuffInfoDialog.newInstance("user[marital]").show(root.childFragmentManager)
        }
    }
}
