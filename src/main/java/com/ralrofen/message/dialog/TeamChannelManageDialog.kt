/*
 * Bottom-anchored dialog with a switch that controls the team channel subscription. The switch
 * starts from the cached ret in TeamChannelManager, and each user toggle sends the new status
 * through ApiService. On success the cache is updated and the dialog closes; on failure the switch
 * is flipped back. isReverting stops that flip-back from counting as a new toggle.
 */
package com.ralrofen.message.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.Switch
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.manager.TeamChannelManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string

class TeamChannelManageDialog(
    context: Context,
    private val baseFragment: BaseFragment?
) : Dialog(context, R.style.MoreDialog) {
    private val tvContent: TextView by bind(com.ralrofen.message.R.id.tvContent)
    private val tvTitle: TextView by bind(com.ralrofen.message.R.id.tvTitle)
    private val checkbox: Switch by bind(com.ralrofen.message.R.id.checkbox)
    /**
     * This is true only while the failure handler resets the switch; setting isChecked fires the
     * listener again, and the flag makes that call return without sending another request.
     */
    private var isReverting = false

    init {
        setContentView(com.ralrofen.message.R.layout.dialog_team_channel_manage)
        val dialogWindow = this.window
        dialogWindow?.run {
            // The dialog is full width, as tall as its content, and pinned to the bottom of the
            // screen.
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            setGravity(Gravity.BOTTOM)
        }
        initView()
    }

    private fun initView() {
        tvContent.text = String.format(
            string(com.ralrofen.message.R.string.manage_team_channel_tip),
            string(com.ralrofen.common.R.string.app_full_name)
        )
        // Any ret other than 1 shows the switch as off.
        checkbox.isChecked =
            TeamChannelManager.getInstance().teamChannelSwitchEntity.ret == 1
        // Every user toggle sends 1 or 0 to the server.
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isReverting) return@setOnCheckedChangeListener
            ApiService.api.setTeamChannelSubscribeStatus(
                if (isChecked) 1 else 0
            ).compose(RxUtil.ioMain())
                .compose(baseFragment?.withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        baseFragment,
                        {
                            // The cached ret changes only on success, and the dialog then closes.
                            // On failure the cache keeps its old value and the switch is set back
                            // to match it.
                            TeamChannelManager.getInstance().teamChannelSwitchEntity.ret = if (isChecked) 1 else 0
                            dismiss()
                        },
                        {
                            // The flag is set and cleared around the assignment because
                            // CompoundButton calls the listener synchronously from inside the
                            // isChecked setter.
                            isReverting = true
                            checkbox.isChecked = !isChecked
                            isReverting = false
                        }
                    )
                )
        }
        // Uppercasing happens after formatting, so the inserted app name also appears in capitals.
        tvTitle.text = String.format(
            string(R.string.team_channel_title),
            string(com.ralrofen.common.R.string.app_full_name)
        ).uppercase()
    }
}
