package com.ralrofen.common.manager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.ralrofen.libs.BaseActivity

/**
 * Reads the device's position (last known fix of the GPS or network provider) for the screens
 * that search or set a location.
 */
class CustomLocationManager(private val activity: BaseActivity) {

    private var cancelled = false

    private val locationManager: LocationManager?
        get() = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    fun canLocation(): Boolean = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun isGpsOn(): Boolean = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
            locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true

    /**
     * Hands the last known fix to [success] (nothing when location is not allowed or unknown).
     * needGps asks for the GPS provider only; silent skips any prompt.
     */
    @SuppressLint("MissingPermission")
    fun updateLocation(success: (Location) -> Unit, needGps: Boolean = false, delay: Long = 0L, silent: Boolean = false) {
        cancelled = false
        if (!canLocation()) return
        val manager = locationManager ?: return
        val providers = if (needGps) listOf(LocationManager.GPS_PROVIDER) else manager.getProviders(true)
        val fix = providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time } ?: return
        if (!cancelled) success(fix)
    }

    fun cancelAll() {
        cancelled = true
    }
}
