package com.ralrofen.main.activity

internal object ChangeGenderDoneAction :()->Unit{
    /**
     * No-op: nothing runs after the change-gender request completes.
     */
    override fun invoke()=Unit
}
