package com.ralrofen.common.manager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.ralrofen.common.data.entity.LocationAndGPSEntity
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
     * Hands the last known fix, with its address, to [success]; null when location is not allowed
     * or no fix is known. needGps asks for the GPS provider only; silent / showDialog: no prompt.
     */
    @SuppressLint("MissingPermission")
    fun updateLocation(
        success: (LocationAndGPSEntity?) -> Unit,
        needGps: Boolean = false,
        delay: Long = 0L,
        silent: Boolean = false,
        showDialog: Boolean = !silent,
        // the caller saves the fix on the user itself
        isUpload: Boolean = false,
    ) {
        cancelled = false
        val manager = locationManager
        val fix = if (!canLocation() || manager == null) null else {
            val providers = if (needGps) listOf(LocationManager.GPS_PROVIDER) else manager.getProviders(true)
            providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
        }
        val entity = fix?.let {
            val address = runCatching {
                @Suppress("DEPRECATION")
                Geocoder(activity).getFromLocation(it.latitude, it.longitude, 1)?.firstOrNull()
            }.getOrNull()
            val place = listOfNotNull(address?.locality, address?.adminArea, address?.countryName).filter { p -> p.isNotBlank() }
            LocationAndGPSEntity(it.latitude, it.longitude, place.joinToString(", ").ifEmpty { "%.4f, %.4f".format(it.latitude, it.longitude) })
        }
        if (!cancelled) success(entity)
    }

    fun cancelAll() {
        cancelled = true
    }
}
