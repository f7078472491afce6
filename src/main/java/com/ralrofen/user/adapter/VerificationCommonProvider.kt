/*
 * Binds one verification row in a multi-type list: it reads the item's `status` and `type` to
 * choose which labels, arrow and pending text are shown. It also reads the logged-in user from
 * `UserManager` to show a masked phone number or email. The row's click handler routes to one of
 * the constructor callbacks or shows a dialog. Income-type clicks go through `incomeVerify`, which
 * checks the user's income and net worth before calling `goVerifyIncome`. `contractUsDialog` is
 * shared between the click handler and the span inside the pending dialog.
 */
package com.ralrofen.user.adapter

import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.margin
import com.ralrofen.common.extend.setLPWidth
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.addRegisteredFlag
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

/**
 * Navigation is left to the caller through these callbacks, and the provider only decides which
 * one to invoke. Only `goVerifyIncome` and `goDownloadCertificate` receive the item's `type`.
 */
class VerificationCommonProvider(
    val goVerifyPhoto: () -> Unit,
    val goVerifyEmail: () -> Unit,
    val goVerifyPhone: () -> Unit,
    val goDownloadCertificate: (type: Int) -> Unit,
    private val goVerifyIncome: (type: Int) -> Unit,
    val goVerifyQualitySingle: () -> Unit
) :
    BaseItemProvider<VerificationsEntity>() {

    /**
     * The multi-provider adapter uses this provider for items whose view type is 0.
     */
    override val itemViewType: Int = 0
    override val layoutId: Int = R.layout.item_verification

    override fun convert(helper: BaseViewHolder, item: VerificationsEntity) {
        val tvVerify: TextView = helper.getView(R.id.tvVerify)
        val tvAlreadyVerify: TextView = helper.getView(R.id.tvAlreadyVerify)
        val tvNotVerifyTip: TextView = helper.getView(R.id.tvNotVerifyTip)
        val ivVerify: ImageView = helper.getView(R.id.ivVerify)
        val ivNew: ImageView = helper.getView(R.id.iv_new)
        val tvVerifyPending: TextView = helper.getView(R.id.tvVerifyPending)
        val verifyView: LinearLayout = helper.getView(R.id.verifyView)
        ivVerify.visible()
        // The "already verified" line is shown only for verified items of types 2, 3 and 5. Types
        // 4 and 6 turn it on again further down once the user's contact data is known.
        tvAlreadyVerify.visible(
            item.status == 1
                    && (item.type == 3 || item.type == 2 || item.type == 5)
        )
        // Types 1, 2, 3 and 5 get the check-certificate label, and every other type gets the
        // upper-cased verified label. For verified types 4 and 6 this text is replaced below.
        tvAlreadyVerify.text = when (item.type) {
            3, 2, 1 -> {
                string(R.string.label_click_to_check_certificate)
            }
            5 -> {
                string(R.string.label_click_to_check_certificate)
            }
            else -> {
                string(R.string.label_already_verified).uppercase()
            }
        }

        helper.setVisible(
            R.id.Verified,
            item.status == 1
        )
        // The tip text appears for statuses 0, 3 and 4, which are the same statuses that make a
        // click start verification.
        tvNotVerifyTip.visible(
            item.status == 0
                    || item.status == 3
                    || item.status == 4
        )

        tvNotVerifyTip.text = item.tip

        // status codes: 1 verified, 2 pending, 3 verification failed
        when (item.status) {
            // Each branch yields the view that `verifyView` is anchored against. Statuses 1, 4 and
            // 0 yield `ivNew`, while 2, 3 and any other value yield `tvVerifyPending`.
            1 -> {
                helper.setGone(R.id.verifyArrow, true)
                helper.setGone(R.id.tvVerifyPending, true)
                if (item.type == 6) {
                    // The number line is shown if either the phone or the country code is
                    // non-empty. If `user` is null, the `!!` throws.
                    val shouldVisible = UserManager.getInstance().user!!.phone.length > 0
                            || UserManager.getInstance().user!!.phoneCountry.length > 0
                    tvAlreadyVerify.visible(shouldVisible)
                    val prefix = if (UserManager.getInstance().user!!.phoneCountry.length > 0)
                        "+${UserManager.getInstance().user!!.phoneCountry}  " else ""
                    tvAlreadyVerify.buildSpannableString {
                        // keep the first digit and the last four, mask the rest
                        var phone = UserManager.getInstance().user!!.phone
                        // Example: "13812345678" has length 11, so 6 stars replace indices 1 to 6,
                        // giving "1******5678". Numbers shorter than 6 characters are shown
                        // unmasked.
                        if (phone.length >= 6) {
                            val stars = buildString { repeat(phone.length - 5) { append("*") } }
                            phone = phone.replaceRange(1, phone.length - 4, stars)
                        }
                        addText(prefix + phone, true) {
                            // The colour and medium font are applied through the span config, not
                            // on the TextView itself, as the email branch does.
                            config(tvAlreadyVerify.context.getColor(com.ralrofen.libs.R.color.text_theme), false, false, com.ralrofen.libs.R.font.mm_hind_medium) { }
                        }
                    }

                    tvAlreadyVerify.textSize = 14f
                } else if (item.type == 4) {
                    tvAlreadyVerify.typeface = ResourcesCompat.getFont(tvAlreadyVerify.context, com.ralrofen.libs.R.font.mm_hind_medium)
                    tvAlreadyVerify.setTextColor(tvAlreadyVerify.context.getColor(com.ralrofen.libs.R.color.text_theme))
                    val shouldVisible = UserManager.getInstance().user!!.email.length > 0
                    tvAlreadyVerify.visible(shouldVisible)
                    var email = UserManager.getInstance().user!!.email
                    // keep the first character and the one before '@', mask the rest of the local part
                    val atIndex = email.indexOf("@")
                    if (atIndex >= 3) {
                        val stars = buildString { repeat(atIndex - 2) { append("*") } }
                        email = email.replaceRange(1, atIndex - 1, stars)
                    }
                    tvAlreadyVerify.text = email
                    tvAlreadyVerify.textSize = 14f
                }
                ivNew
            }
            2 -> {
                // The arrow stays visible while pending only for type 5, whose click still opens a
                // flow. Other pending types only show the pending dialog.
                helper.setGone(R.id.verifyArrow, item.type != 5)
                helper.setGone(R.id.tvVerifyPending, false)
                helper.setText(R.id.tvVerifyPending, string(R.string.pending))
                tvVerifyPending
            }
            3 -> {
                helper.setGone(R.id.tvVerifyPending, false)
                helper.setText(R.id.tvVerifyPending, string(R.string.verify_failed))
                helper.setGone(R.id.verifyArrow, false)
                tvVerifyPending
            }

            4 -> {
                helper.setGone(R.id.tvVerifyPending, true)
                helper.setGone(R.id.verifyArrow, false)
                ivNew
            }
            0 -> {
                helper.setGone(R.id.tvVerifyPending, true)
                helper.setGone(R.id.verifyArrow, false)
                ivNew
            }
            else -> tvVerifyPending
        }.let { view ->
            val lp = verifyView.layoutParams as ConstraintLayout.LayoutParams
            lp.endToStart = view.id
            verifyView.layoutParams = lp
        }

        val clRootViewGroup: View = helper.getView(R.id.clRoot)
        tvVerify.text = item.title
        ivNew.gone()
        // Both branches set width, margin and scale type, so a recycled row never keeps the other
        // type's icon sizing.
        if (item.type == 3) {
            ivVerify.setLPWidth(36.dp2Px())
            ivVerify.margin(7.dp2Px())
            ivVerify.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            ivVerify.setLPWidth(26.dp2Px())
            ivVerify.margin(12.dp2Px())
            ivVerify.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        helper.setImageDrawable(
            R.id.ivVerify,
            item.icon
        )
        // `addRegisteredFlag` is applied to the title text only when the item asks for it.
        if (item.addRegisteredFlag) tvVerify.addRegisteredFlag(item.title)

        clRootViewGroup.click {
            // Pending type 5 reopens its flow. Other pending types show a notice whose "contact
            // us" part is a clickable span.
            if (item.status == 2) {
                if (item.type == 5) {

                    goVerifyQualitySingle.invoke()

                } else {
                    val spannableString = SpannableString(string(com.ralrofen.common.R.string.pending_tips))
                    // The span covers the first occurrence of the contact-us string inside the
                    // full pending message.
                    val indexStart = string(com.ralrofen.common.R.string.pending_tips).indexOf(string(com.ralrofen.common.R.string.pending_tips_contact_us), 0, false)
                    spannableString.setSpan(
                        MasonClickableSpan(
                            color(context, com.ralrofen.common.R.color.text_theme),
                            isBold = true,
                            isUnderline = false,
                            onClick = {
                                "/setting/feedback".go()
                                contractUsDialog?.dismiss()
                            }), indexStart, indexStart + string(com.ralrofen.common.R.string.pending_tips_contact_us).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The dialog is stored in the field so the span's click can dismiss it after
                    // routing to feedback.
                    contractUsDialog =
                        CustomAlertDialog(
                            context,
                            rightText = string(com.ralrofen.common.R.string.label_ok),
                            pan = spannableString,
                            contentNeedPan = true,
                            rightBtnColor = com.ralrofen.common.R.color.text_theme
                        ).apply { show() }
                }
            }
            // Statuses 0, 3 and 4 start verification according to `type`. Status 1 is handled
            // after this block, and other statuses do nothing here.
            when (item.status) {
                0,
                3,
                4 -> {
                    when (item.type) {
                        1,
                        2,
                        3 -> {
                            if (item.type == 3) {
                                tvVerify.text = item.title
                                SharedPreferenceUtil.put("key_is_show_rate_in_match", true)
                                incomeVerify(item.type)
                            } else {
                                // For types 1 and 2, a user with `verifiedIncome` 1 and
                                // `verifiedIncomeType` 2 gets an already-verified notice and is
                                // not sent on. If there is no user, the click does nothing.
                                UserManager.getInstance().user?.let {
                                    if (it.verifiedIncome == 1
                                        && it.verifiedIncomeType == 2
                                    ) {
                                        CustomAlertDialog(
                                            context,
                                            content = string(com.ralrofen.common.R.string.tip_multimillionaire_have_verified),
                                            rightText = string(com.ralrofen.common.R.string.label_ok),
                                            rightBtnColor = com.ralrofen.common.R.color.text_theme,
                                            canceledOutSide = false
                                        ).show()
                                    } else {
                                        incomeVerify(item.type)
                                    }
                                }
                            }
                        }
                        6 ->
                            goVerifyPhone.invoke()
                        4 -> {
                            goVerifyEmail.invoke()
                        }
                        0 -> {
                            goVerifyPhoto.invoke()
                        }

                        5 -> {
                            goVerifyQualitySingle.invoke()
                        }
                    }
                }
                else -> {}
            }
            // Verified certificate types (2, 3, 5) open the certificate download.
            if ((item.type == 2
                        || item.type == 3
                        || item.type == 5) && item.status == 1) {
                goDownloadCertificate(item.type)
            }


        }
    }


    /**
     * Holds the most recent pending dialog. Each pending click replaces it.
     */
    var contractUsDialog: CustomAlertDialog? = null

    /**
     * Missing income or net worth counts as 0. For types 1 and 2, the user is blocked only when
     * both values are below their resource minimums, so one value meeting its minimum is enough.
     * Type 3 is gated by `checkConditions` instead. Every other case, including types other than 1
     * to 3, reaches `goVerifyIncome`.
     */
    fun incomeVerify(type: Int) {
        val annualVal = (UserManager.getInstance().user?.income ?: 0).toLong()
        val netWorthVal = UserManager.getInstance().user?.netWorth ?: 0L
        if (type == 3) {
            SharedPreferenceUtil.put("key_is_show_rate_in_match", true)
        }
        // 输入收入和身价是否符合认证要求
        if ((type == 1 ||
                    type == 2) &&
            (annualVal < int_(com.ralrofen.common.R.integer.minimum_income_certified)
                    && netWorthVal < int_(com.ralrofen.common.R.integer.minimum_networth_certified))
        ) {
            CustomAlertDialog(
                context,
                content = string(com.ralrofen.common.R.string.tips_verify_least),
                rightText = string(com.ralrofen.common.R.string.label_ok),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                rightAction = {
                    "/user/editProfile".go {
                        withBoolean(
                            "choose_income",
                            true
                        )
                    }
                }
            ).show()
        } else { // 跳转输入收入和身价
            if (type == 3 &&
                checkConditions(annualVal, netWorthVal)
            ) {
                CustomAlertDialog(
                    context,
                    content = string(com.ralrofen.common.R.string.tips_verify_least_multimillionaire),
                    rightText = string(com.ralrofen.common.R.string.label_ok),
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = {
                        "/user/editProfile".go {
                            withBoolean("choose_income", true)
                        }
                    }
                ).show()
            } else {
                goVerifyIncome(type)
            }
        }
    }

    /**
     * Matches the decimal text of each value against fixed lists. It returns true only when
     * neither value is listed. Example: income 30 is listed, so the result is false and
     * `incomeVerify` proceeds to `goVerifyIncome`.
     */
    private fun checkConditions(income: Long, netWorth: Long): Boolean {
        val incomes = listOf("29", "30", "31", "32")
        val netWroths = listOf("9", "10", "11")
        return !incomes.contains(income.toString()) && !netWroths.contains(netWorth.toString())
    }
}
