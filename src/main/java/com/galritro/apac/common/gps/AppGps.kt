/*
 * Shares one GPS subscription among SpeedControllers. The first controller that registers starts
 * updates on the main looper, and the last one to leave stops them. Each fix, or the loss of the
 * provider, becomes a GpsData that goes to every controller in registration order.
 */
package com.galritro.apac.common.gps

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock

import com.galritro.apac.common.speed.SpeedController

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listens to the GPS provider while any controller is registered and hands each fix to all of them.
 */
class AppGps(private val context: Context) : LocationListener {

    /**
     * Copy-on-write, so dispatch iterates a snapshot and a controller may register or unregister
     * during onGpsData.
     */
    private val controllers = CopyOnWriteArrayList<SpeedController>()

    /**
     * Looked up on each use, so AppGps can be built before its context is attached.
     */
    private val locationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun registerCallback(controller: SpeedController) {
        // addIfAbsent ignores a duplicate, and size 1 means this controller was the first, so
        // updates start only once. Intervals of 0 ms and 0 m deliver every fix. Without location
        // permission, requestLocationUpdates throws SecurityException.
        if (controllers.addIfAbsent(controller) && controllers.size == 1) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper())
        }
    }

    fun unRegisterCallback(controller: SpeedController?) {
        // remove returns false for null or an unknown controller and changes nothing. Updates stop
        // only when the list becomes empty.
        if (controllers.remove(controller) && controllers.isEmpty()) {
            locationManager.removeUpdates(this)
        }
    }

    override fun onLocationChanged(location: Location) = dispatch(GpsData(location))

    /**
     * An invalid GpsData with speed 0 tells the controllers that the GPS is lost.
     */
    override fun onProviderDisabled(provider: String) = dispatch(GpsData(0f, SystemClock.elapsedRealtime(), false))

    override fun onProviderEnabled(provider: String) {}

    private fun dispatch(gpsData: GpsData) = controllers.forEach { it.onGpsData(gpsData) }
}
