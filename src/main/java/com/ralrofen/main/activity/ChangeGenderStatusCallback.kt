package com.ralrofen.main.activity

/**
 * Invokes updateProfile with the three values first, then refreshes the change-gender status.
 */
class ChangeGenderStatusCallback(private val activity: MainActivity) :(Long, Long, Long)->Unit{
    override fun invoke(p1: Long, p2: Long, p3: Long)=with(activity){
        updateProfile(p1,p2,p3)
        updateChangeGenderStatus()
    }
}
