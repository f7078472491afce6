/*
 * Shows a location-permission prompt with an Enable button and an optional Later button. Every way
 * out calls showed, which calls showedToday for a fixed key and posts
 * ClickDiscoverLocationPermissionEvent. These exits are Later, Enable with GPS off, the dialog's
 * right button, and the action set on DelayAction. With GPS on, Enable queues a PermissionFactor
 * for coarse and fine location, whose callback opens a dialog that can link to the app's system
 * settings page.
 */
package com.ralrofen.discover.fragment

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button

import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClickDiscoverLocationPermissionEvent
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.discover.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper

class LocationPermissionFragment: BaseFragment() {
    override fun getLayoutResId(): Int {
        return R.layout.fragment_location_permission
    }

    private val btEnable: Button by bind(R.id.bt_enable)
    private val btLater: Button by bind(R.id.bt_later)

    override fun initView(root: View) {
        arguments?.run {
            // If the argument is missing, Later stays visible; if there are no arguments, its
            // visibility is left as the layout sets it.
            val needLater = getBoolean(NEED_LATER, true)
            btLater.visible(needLater)
        }

        btLater.click {
           showed()
        }
        btEnable.click {
            turnOnPermission()
        }
    }

    private fun turnOnPermission(){

        // GPS is checked first; when it is off, no permission is requested and the prompt is
        // closed through showed.
        val isGpsOn = (activity as BaseActivity).let {
            return@let CustomLocationManager(it)
        }.isGpsOn()


        if(isGpsOn){
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ).let {
                DelayAction.getInstance()
                    .addFactor(PermissionFactor(this,it.toMutableList(), {
                        // The left button only opens the app's settings page and does not call
                        // showed; the right button calls showed.
                        CustomAlertDialog(
                            context = requireContext(),
                            title = string(com.ralrofen.common.R.string.enable_location),
                            content = string(com.ralrofen.common.R.string.location_request_content),
                            leftText = string(com.ralrofen.common.R.string.ALLOW_ACCESS),
                            rightText = string(com.ralrofen.common.R.string.maybe_later),
                            leftBtnColor = com.ralrofen.common.R.color.color_666666,
                            rightBtnColor = com.ralrofen.common.R.color.text_theme,
                            contentGravity = Gravity.START,
                            titleGravity = Gravity.CENTER,
                            leftAction = {
                                // 跳转到系统设置中开启定位权限
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", requireContext().packageName, null)
                                )
                                startActivity(intent)
                            },
                            rightAction = {
                                showed()
                            }
                        ).show()
                    },finishIfNeed = false))
                    .setAction {
                        // This is the action given to DelayAction after the permission factor; it
                        // also ends in showed.
                        showed()
                    }.execute()
            }
        }else{
            showed()
        }
    }

    /**
     * Internal, so other code in this module can close the prompt through the same path.
     */
    internal fun showed(){
        showedToday("KEY_DISCOVER_LOCATION_PERMISSION_REMIND(user_id)", true)
        EventBusHelper.post(ClickDiscoverLocationPermissionEvent())
    }



    companion object{
        /**
         * Bundle key read in initView; when false, the Later button is hidden.
         */
        const val NEED_LATER = "need_later"
    }
}
