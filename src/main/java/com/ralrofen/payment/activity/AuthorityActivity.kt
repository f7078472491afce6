/*
 * Shows the gold perks from AuthorityUtils with their count in the title, either the membership's
 * end date or a not-gold line, and a link that opens the payment history page. Everything is read
 * once in initView, so the screen does not update if the user's state changes while it is open.
 */
package com.ralrofen.payment.activity

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R
import com.ralrofen.user.adapter.AuthorityGoldAdapter
import java.text.DateFormat
import java.util.Date

/** A gold member's perks: every privilege, the membership's end and the way to its payments. */
@Route(path = "/user/authority")
class AuthorityActivity : BaseActivity() {
    private val tvExpire: TextView by bind(R.id.tvAuthorityExpire)
    private val rvPerks: RecyclerView by bind(R.id.rvAuthorityGold)
    private val tvHistory: TextView by bind(R.id.tvAuthorityHistory)

    override val layoutId: Int
        get() = R.layout.activity_payment_authority

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        val perks = AuthorityUtils.getAuthorityList(resources)
        toolbar.center(string(R.string.pay_title_authority, perks.size), com.ralrofen.common.R.color.text_theme)
        rvPerks.layoutManager = LinearLayoutManager(this)
        rvPerks.adapter = AuthorityGoldAdapter(R.layout.item_payment_authority_gold, perks)
        val user = UserManager.getInstance().user
        // expiredDate is in seconds, hence the multiplication by 1000L, done in Long; e.g.
        // 1,700,000,000 becomes 1,700,000,000,000 ms. A null user, a user who is not gold, or an
        // expiredDate of zero or less all get the not-gold text.
        tvExpire.text = if (user?.isGold == true && user.expiredDate > 0)
            string(R.string.pay_gold_until, DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(user.expiredDate * 1000L)))
        else string(R.string.pay_not_gold)
        tvHistory.click { go("/setting/payment_history_list") }
    }
}
