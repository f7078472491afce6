package com.ralrofen.setting

import com.ralrofen.common.manager.UserManager
import com.ralrofen.run.Stage
import com.ralrofen.run.StandIn

/** Shared by the settings tests: the stand-in's store, and signing in through the sign-in screen. */
val store get() = StandIn.server!!.store

/** Adds an account of the tests' own (so deleting or disabling it leaves the seed's users alone). */
fun newAccount(id: String, email: String, password: String) {
    store.users[id] = mutableMapOf("userId" to id, "email" to email, "password" to password, "username" to "User$id",
        "gender" to 1L, "matchGender" to 2L, "age" to 30L, "status" to "active")
}

/** Starts the app signed out and signs in on the sign-in screen. */
fun Stage.signInAs(email: String, password: String) {
    UserManager.getInstance().user = null
    UserManager.getInstance().accessToken = null
    launch()
    type("et_email", email)
    type("et_password", password)
    click("next")
    idleFor(1500)
}
