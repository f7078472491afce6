/*
 * Lets the user choose one or more living-with options from a multi-select bottom dialog. When
 * Next is tapped, it sends the chosen key under "user[disability]" to the registration view model
 * and the event bus. The dialog is created on the first tap and reused after that. Next stays
 * disabled until a non-zero selection arrives.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

class RegisterLivingWithFragment : BaseRegisterFragment() {

    private val tvLivingWith: TextView by bind(R.id.tv_living_with)
    private val next: Button by bind(R.id.next)
    private var livingDialog: BottomSelectedDialog? = null
    /**
     * A single Long key stands for the whole selection. getValueListByKey on typeDisability turns
     * it into the list of labels.
     */
    private var selectedLivingWith = 0L

    override fun getLayoutResId() = R.layout.frg_register_living_with

    override fun initView(root: View) {
        tvLivingWith.click {
            if (livingDialog == null) {
                initDialog()
            }

            livingDialog?.show()
        }

        next.apply {
            isEnabled = false
            click {
                registerParamViewMode.registerParam.value = Pair("user[disability]", selectedLivingWith.toString())
                EventBusHelper.post(TempParamEvent("user[disability]", selectedLivingWith.toString()))
                registerParamViewMode.registerNext.value = this::class.java.name
            }
        }
    }

    private fun initDialog() {
        // multiNum is set to the entry count, so up to every option may be chosen at once.
        livingDialog = BottomSelectedDialog(
            requireContext(),
            TypeConfig.getInstance().typeDisability,
            selectedLivingWith,
            multiNum = TypeConfig.getInstance().typeDisability.data.size,
            subTitle = getString(com.ralrofen.common.R.string.bottom_selected_muti),
            title = string(com.ralrofen.common.R.string.label_living_with),
            cancelCallback = {},
            selectCallback = { income ->
                if (income != 0L) {
                    selectedLivingWith = income
                    next.isEnabled = true

                    val data = TypeConfig.getInstance().typeDisability.getValueListByKey(
                        selectedLivingWith
                    )
                    tvLivingWith.text = getMultiData(data)
                }
            },
            isArray = true
        )
    }

    /**
     * Joins the labels with joinToString's default comma-space separator, so ["A", "B"] gives "A,
     * B".
     */
    private fun getMultiData(dataList: List<String>): String {
        return dataList.joinToString()
    }

    override fun onPause() {
        super.onPause()
        livingDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }
}
