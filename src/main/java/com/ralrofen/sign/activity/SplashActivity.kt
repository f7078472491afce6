package com.ralrofen.sign.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go

/**
 * The launcher: a signed-in user goes on to the main tabs, anyone else to the sign-in screen.
 */
@Route(path = "/sign/splash")
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        go(if (UserManager.getInstance().isLogin()) "/main/mainTab" else "/sign/login", this)
        finish()
    }
}
