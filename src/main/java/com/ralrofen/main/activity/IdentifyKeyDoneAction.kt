package com.ralrofen.main.activity

internal object IdentifyKeyDoneAction :()->Unit{
        /**
         * No-op: nothing runs after the identify-key request completes.
         */
        override fun invoke() {
        }
}
