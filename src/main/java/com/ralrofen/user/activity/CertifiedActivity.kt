/*
 * Runs a two-step income verification flow in a pager that holds an ID-info fragment and a bill
 * fragment. Swiping is off, so the page only changes through the CertifiedCallback methods or the
 * back controls. idInfoSuccess stores the ID attachment and names, then moves to page 1.
 * incomeInfoSuccess sends those stored values, with the bill attachment ids, to the verifyIncome
 * API. On success the cached user is marked pending, an event is posted, and a dialog closes the
 * activity.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Rect
import android.text.SpannableString
import android.text.Spanned
import android.view.MotionEvent
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.VerifyIncomeSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.StepView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.VerifyBillFragment
import com.ralrofen.user.fragment.VerifyIdInfoFragment
import java.util.Locale

@Route(path = "/user/certified")
class CertifiedActivity : BaseActivity(), CertifiedCallback {
    private val stepView by bind<StepView>(R.id.step_view)
    private val vpPage by bind<ViewPager2>(R.id.vp_certified)
    /**
     * Read from the intent extra, and -1 when it is missing. Value 3 switches the title and sends
     * "2" as the last API argument; value 2 shows the verify marker in the title.
     */
    private var verifyType = -1
    private lateinit var rightButton: ImageView
    private var idCardAttachId = ""
    private var mFirstName = ""
    private var mLastName = ""
    /**
     * Lazy single instances are shared by the adapter, dispatchTouchEvent and the arguments setup,
     * so all three refer to the same fragment.
     */
    private val verifyIdInfoFragment by lazy { VerifyIdInfoFragment() }
    private val verifyBillFragment by lazy { VerifyBillFragment() }

    override fun getLayoutId() = R.layout.activity_certified

    override fun initView() {
        verifyType = intent.getIntExtra("Income_Verify_Type", -1)
        // The arguments are set here, before initPage hands the fragment to the adapter, so the
        // fragment has them when it is attached.
        verifyIdInfoFragment.arguments = bundleOf("Income_Verify_Type" to verifyType)
        initToolbar()
        initPage()
        initStep()
    }

    private fun initToolbar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            // Same rule as onBackPressed: page 0 asks to quit, page 1 steps back.
            if (vpPage.currentItem == 0){
                showQuitDialog()
            }else{
                vpPage.currentItem -= 1
            }
        }
        // Assigned here because the page callback registered in initPage reads this lateinit
        // field, so initToolbar must run first. It stays hidden until page 1 is selected.
        rightButton = toolbar.right(com.ralrofen.common.R.drawable.icon_verify_outlined_gray, Rect(8,8,8,8)).apply {
            click {
                Intent(this@CertifiedActivity, VerifyIncomeStatementActivity::class.java).apply {
                    putExtra("Income_Verify_Type", verifyType)
                    startActivity(this)
                }
            }
            gone()
        }
        toolbar.center(if(verifyType == 3) string(com.ralrofen.common.R.string.label_certified_multimillionaire) else string(R.string.label_certified_millionaires), showVerify = verifyType == 2)
            .setTextSize(16f)
    }

    private fun initPage(){
        val list = listOf<BaseFragment>(verifyIdInfoFragment, verifyBillFragment)
        // With swiping disabled, the user cannot reach the bill page without passing the ID step.
        vpPage.isUserInputEnabled = false
        vpPage.adapter = object : FragmentStateAdapter(this@CertifiedActivity) {
            override fun getItemCount() = list.size

            // Returns the held instances by index: 0 is the ID fragment, 1 is the bill fragment.
            override fun createFragment(position: Int): Fragment = list[position]
        }
        vpPage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Keeps the statement button and the step indicator in line with the current page,
                // for example showing the button only at position 1.
                rightButton.visible(position == 1)
                stepView.go(position,true)
            }
        })
    }

    private fun initStep(){
        stepView.state.animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime)).commit()
    }

    private fun showQuitDialog(){
        val title = string(R.string.label_verify_quite_title)
        val content = string(R.string.label_verify_quite_content)
        val cancel = string(com.ralrofen.libs.R.string.label_CANCEL)
        val exit = string(R.string.label_exit)
        CustomAlertDialog(this, title, content, exit, cancel, cancelable = false, confirmClick = {finish()}).show()
    }

    private fun showSuccessDialog(){
        val tips = string(com.ralrofen.common.R.string.certified_pending_tips)
        val pendingTips = SpannableString(tips)
        val contactUs = string(com.ralrofen.common.R.string.pending_tips_contact_us)
        val start = tips.indexOf(contactUs)
        // Makes the contactUs substring of the tips clickable and theme-coloured, from its first
        // index to index plus its length; the click handler does nothing.
        pendingTips.setSpan(MasonClickableSpan(color(com.ralrofen.common.R.color.text_theme), true, false, click = { }), start, start + contactUs.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val title = string(R.string.uploaded_successfully).uppercase(Locale.ROOT)
        val confirm = string(com.ralrofen.common.R.string.label_ok)
        CustomAlertDialog(this, title = title, desc = pendingTips, confirmBtnTxt = confirm, showCenter = true, cancelable = false, centerDot = com.ralrofen.common.R.color.text_theme, confirmClick = {finish()}).show()
    }

    private fun startVerifyIncome(incomeImagesIds: String) {
        // Returns without a request if either id is empty, for example when the bill step finishes
        // before idInfoSuccess has stored an attachment.
        if (incomeImagesIds.isEmpty() || idCardAttachId.isEmpty()) return
        ApiService.api.verifyIncome(incomeImagesIds, idCardAttachId, mFirstName, mLastName, if(verifyType == 3) "2" else null).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(
            onNext = {
                dismissLoading()
                // 2 marks the income verification as pending review
                UserManager.getInstance().user?.verifiedIncome = 2
                EventBusHelper.post(VerifyIncomeSuccessEvent(verifyType))
                showSuccessDialog()
            },
            onError = {
                ToastUtils.textToast(it.message)
                dismissLoading()
            }
        ))
    }

    override fun idInfoSuccess(attachId: String, firstName: String, lastName: String) {
        // Moving to page 1 keeps page 0 in the adapter, so going back to the ID step and
        // submitting again overwrites these fields.
        vpPage.currentItem += 1
        idCardAttachId = attachId
        mFirstName = firstName
        mLastName = lastName
    }

    override fun incomeInfoSuccess(attachIds: String) {
        startVerifyIncome(attachIds)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?) : Boolean{
        // Hides the keyboard when the user touches outside the fragment's input, only once the
        // fragment is attached; the event is always passed on to super.
        if (verifyIdInfoFragment.isAdded) {
            hideInputWhenTouchOtherView(this, ev, verifyIdInfoFragment.hideKeyBordInput)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * On page 1, back returns to the ID step and keeps the stored ID data. On page 0 it shows the
     * quit dialog, which finishes the activity only when the user chooses exit.
     */
    override fun onBackPressed() {
        if (vpPage.currentItem == 0){
            showQuitDialog()
        }else{
            vpPage.currentItem -= 1
        }
    }
}
