/*
 * Runs a form screen for writing and posting a treatment story. Four text fields are watched and
 * their view ids kept in completeFieldList while they meet a minimum length. The submit button is
 * enabled only when all four are complete, a title is present and a "living with" value has been
 * chosen from a bottom dialog. Submitting sends the trimmed fields as a map to the API, and a
 * response holding a storyId posts an event and closes the screen. Leaving by the toolbar or the
 * back key asks for a discard confirmation unless every field is blank.
 */
package com.ralrofen.module_center.treatment

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/std_story/add")
class AddTreatmentStoryActivity : BaseActivity() {

    private val livingWith: DownArrowItem by bind(R.id.livingWIth)
    private val etTitle: EditText by bind(R.id.etTitleStory)
    private val etMyCondition: EditText by bind(R.id.etMyCondition)
    private val etDrugsDosages: EditText by bind(R.id.etDrugsDosages)
    private val etEfficacy: EditText by bind(R.id.etEfficacy)
    private val etSideEffect: EditText by bind(R.id.etSideEffect)
    private val etOtherTreatment: EditText by bind(R.id.etOtherTreatment)
    private val etAdvice: EditText by bind(R.id.etAdvice)
    private val btSubmit: Button by bind(R.id.btSubmit)
    private val tvAnonymously: TextView by bind(R.id.tvAnonymously)
    private val svRoot: ScrollView by bind(R.id.sv_root)

    /**
     * Holds the ids of the condition, dosages, efficacy and side-effect fields while each meets
     * its minimum. It is a set, so repeated adds on every keystroke keep the size at most 4, which
     * checkButtonEnable compares against.
     */
    var completeFieldList = mutableSetOf<Int>()

    /**
     * Index into the dialog's shown list, not into the sort list; -1 is what is passed as the
     * preselection before any choice.
     */
    private var selectedLivingIndex = -1
    /**
     * Stays empty until a choice is made, and while empty it blocks submit.
     */
    private var disabilityValue: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_add_treatment_story
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(string(R.string.label_treatment_stories), com.ralrofen.common.R.color.text_theme).click {
            svRoot.scrollTo(0, 0)
        }
        initEditText()

        btSubmit.click {
            Flog.d("clickbtn")
            submitStory()
        }
        tvAnonymously.click {
            tvAnonymously.isSelected = !tvAnonymously.isSelected
        }
        livingWith.click {
            showLivingDialog()
        }
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    private fun initEditText() {
        // These minimums of 200 and 20 match the thresholds passed to addEditListener below.
        etMyCondition.wrapperContent(this, {
            minCount = 200
            maxCount = 4000
        })
        etDrugsDosages.wrapperContent(this, {
            minCount = 20
            maxCount = 2000
        })
        etMyCondition.addEditListener(200)
        etDrugsDosages.addEditListener(20)
        // Efficacy and side effects need only one non-blank character to count.
        etEfficacy.addEditListener(1)
        etSideEffect.addEditListener(1)
        // The title is not tracked in completeFieldList; checkButtonEnable reads its text directly
        // on each change.
        etTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkButtonEnable()
            }
        })
    }

    private fun EditText.addEditListener(minCount: Int) {
        // a field counts as complete once its trimmed text reaches minCount characters
        doAfterTextChanged {
            // For example, a dosages entry of 25 characters with 6 of them surrounding spaces
            // trims to 19, so its id is removed and the button is disabled.
            if ((it?.trim()?.length ?: 0) >= minCount) {
                completeFieldList.add(id)
            } else {
                completeFieldList.remove(id)
            }
            checkButtonEnable()
        }
        setOnTouchListener(SolveEditTextScrollClash(this))
    }

    fun checkButtonEnable() {
        // All three must hold: four complete fields, a chosen disability and a non-blank title.
        btSubmit.isEnabled =
            completeFieldList.size == 4 && disabilityValue.isNotEmpty() && etTitle.text.trim().isNotEmpty()
    }

    private fun submitStory() {
        val map = hashMapOf<String, String>()
        map["story[title]"] = etTitle.text.trim().toString()
        map["story[disability]"] = disabilityValue
        map["story[details]"] = etMyCondition.text.trim().toString()
        map["story[dosages]"] = etDrugsDosages.text.trim().toString()
        map["story[efficacy]"] = etEfficacy.text.trim().toString()
        map["story[sideEffects]"] = etSideEffect.text.trim().toString()
        // Optional fields are sent only when non-blank, and anonymity is sent as "1" only when
        // selected, so each key is otherwise absent from the request.
        if (etOtherTreatment.text.trim().isNotEmpty()) {
            map["story[otherTreatments]"] = etOtherTreatment.text.trim().toString()
        }
        if (etAdvice.text.trim().isNotEmpty()) {
            map["story[advice]"] = etAdvice.text.trim().toString()
        }
        if (tvAnonymously.isSelected) {
            map["story[anonymous]"] = "1"
        }
        ApiService.api.addTreatmentStory(map)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    val map = it as LinkedTreeMap<*, *>
                    if (map.containsKey("storyId")) {
                        // Only a response with a storyId posts the event and finishes; otherwise
                        // the screen stays open with its input.
                        val storyId = map["storyId"] as String
                        // Listeners receive the new id with isAdd set to true.
                        EventBusHelper.post(TreatmentStoryEvent(storyId = storyId, isAdd = true))
                        finish()
                    }
                },
                onFailure = {}
            ))
    }

    private fun showLivingDialog() {
        val typeEntityList = StdTreatmentSortManager.instance.stdDisabilitySortSortList
        val list = typeEntityList.map {
            it.key
        }.toMutableList()
        // The first sort entry is left out of the options, so a shown index i maps to
        // typeEntityList[i + 1]; tapping the first option reads entry 1.
        list.removeAt(0)
        BottomSingleChooseDialog(
            this, list, selectedLivingIndex, "LIVING WITH"
        ) {
            // Stored without the offset so that it matches the dialog's list when the dialog is
            // reopened.
            selectedLivingIndex = it
            val pair = typeEntityList[it + 1]
            disabilityValue = pair.value
            livingWith.setArrowTitle(pair.key)
            checkButtonEnable()
        }.show()
    }

    private fun showBackDialog() {
        var needDialog = true
        // If any tracked field meets its minimum, the dialog is always shown. Otherwise every
        // field is checked for any non-blank text, including short input and the optional fields.
        if (completeFieldList.size <= 0) {
            val validTitle = etTitle.text.trim().isNotEmpty()
            val validDisability = disabilityValue.isNotEmpty()
            val validMyCondition = etMyCondition.hasContent
            val validDrug = etDrugsDosages.hasContent
            val validEfficacy = etEfficacy.hasContent
            val validSideEffect = etSideEffect.hasContent
            val validOtherTreatment = etOtherTreatment.hasContent
            val validAdvice = etAdvice.hasContent
            if (!validTitle &&
                !validDisability &&
                !validMyCondition &&
                !validDrug &&
                !validEfficacy &&
                !validSideEffect &&
                !validOtherTreatment &&
                !validAdvice
            ) {
                // The form is skipped only when the title, the disability choice and all six text
                // fields are empty.
                needDialog = false
            }
        }
        if (needDialog) {
            CustomAlertDialog(
                this@AddTreatmentStoryActivity,
                content = "DISCARD YOUR POST?",
                leftButtonText = "CANCEL",
                rightButtonText = "DISCARD",
                leftClick = {},
                rightClick = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    /**
     * True for any non-blank text after trimming, whatever its length.
     */
    private val EditText.hasContent: Boolean
        get() {
            return text.trim().isNotEmpty()
        }
}
