/*
 * Carries one fix from AppGps to SpeedController.
 */
package com.galritro.apac.common.gps

import android.location.Location
import android.os.SystemClock

/**
 * One GPS fix: speed in km/h (to 0.1) and the elapsed-realtime millisecond it arrived; an invalid fix means
 * the GPS is lost.
 */
class GpsData(val speed: Float, val time: Long, private val valid: Boolean) {

    /**
     * Converts m/s to km/h rounded to 0.1: 13.89 m/s gives round(500.04)/10 = 50.0.
     */
    constructor(location: Location) : this(Math.round(location.speed * 36f) / 10f, SystemClock.elapsedRealtime(), true)

    fun isValid() = valid
}
