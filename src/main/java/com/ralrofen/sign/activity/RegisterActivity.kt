package com.ralrofen.sign.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.sign.design.RegisterDesignActivity

/**
 * The older sign-up route: opens the sign-up screen (RegisterDesignActivity) with the extras it
 * was given and closes itself.
 */
@Route(path = "/sign/register")
class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, RegisterDesignActivity::class.java).apply {
            intent.extras?.let { putExtras(it) }
        })
        overridePendingTransition(0, 0)
        finish()
    }
}
