/*
 * Top-level predicates decide whether profile verification badges show, each combining app
 * resource flags with the user's state.
 */
package com.ralrofen.common.util

import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.libs.extend.boolean

/*
 *  用户信息 高级认证开关
 */

/** 打开收入认证 */
fun userNeedShowVerifyIncomeIcon(isIncomeVerify: Boolean, gender: Int): Boolean = R.bool.app_need_verify_income.boolean() &&
        (if (isIncomeVerify) if (R.bool.gender_skips_income.boolean()) TypeConfig.instance.isMale(gender) else true else false)

/**
 * Both income predicates require app_need_verify_income and isIncomeVerify. When
 * gender_skips_income is set, the user must also be male.
 */
fun userNeedShowVerifyMIcon(isIncomeVerify: Boolean, gender: Int): Boolean  = R.bool.app_need_verify_income.boolean() &&
        (if (isIncomeVerify) if (R.bool.gender_skips_income.boolean()) TypeConfig.instance.isMale(gender) else true else false)

fun userNeedShowQualitySingleIcon(isVerifiedAdvanced: Boolean): Boolean = R.bool.has_quality_single.boolean() && isVerifiedAdvanced
