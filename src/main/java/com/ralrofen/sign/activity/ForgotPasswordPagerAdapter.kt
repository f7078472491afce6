package com.ralrofen.sign.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.ralrofen.libs.BaseFragment

/** The pages of the forgot-password flow, in order. */
class ForgotPasswordPagerAdapter(
    activity: FragmentActivity,
    private val fragments: List<BaseFragment>
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}
