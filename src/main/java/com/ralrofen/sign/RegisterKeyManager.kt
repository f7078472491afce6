/*
 * Builds the ordered list of "user[...]" field keys through a lazily created single instance.
 * Optional keys are appended once, in init, when their boolean resources are enabled.
 */
package com.ralrofen.sign

import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean__4

class RegisterKeyManager {

    private val registerKey = mutableListOf(
        "user[gender]",     //性别
        "user[matchGender]",    // 想要去认识
        "user[matchAgeMin]", //最小年龄
        "user[matchAgeMax]", //最大年龄
        "user[ethnicity]", //种族
        "user[height]", //身高
        "user[country]", // 国家
        "user[state]", //州
        "user[city]", //城市
        "user[birthday]", //生日
        "user[username]", //用户名
        "user[email]", //邮箱
        "user[password]", //密码
        "user[headline]", //标题
        "user[about]", //关于你
        "user[matchAbout]", //择友标准
        "user[avatar]" //头像
    )

    init {
        // Both keys are added together, so the list holds either both or neither.
        if (boolean__4(R.bool.need_living_with)) {
            registerKey.add("user[disability]")
            registerKey.add("user[positiveSince]")
        }

        //个人年收入
        if (boolean__4(R.bool.app_need_net_worth)) {
            registerKey.add("user[income]")
        }
    }


    companion object {
        val instance: RegisterKeyManager by lazy {
            RegisterKeyManager()
        }
    }

    /**
     * Returns the mutable list itself, typed as List, so callers see the keys appended in init
     * after the base keys, in declaration order.
     */
    fun getKeyList(): List<String> = registerKey
}
