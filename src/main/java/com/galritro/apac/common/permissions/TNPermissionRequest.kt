/*
 * Gathers the runtime permissions a screen needs and asks only for the missing ones, under
 * REQUEST_CODE, so OverlayPermissionActivity can match the answer. When nothing is missing, the
 * callback runs right away on the caller's thread. Otherwise it waits in the activity until the
 * user grants everything. The overlay permission has its own system screen and is not part of the
 * callback's condition.
 */
package com.galritro.apac.common.permissions

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * A permission that a screen asks for beside those that [requestAppPermissions] names.
 */
class TNPermissionRequest(val permission: String) {

    companion object {
        /**
         * Shared with OverlayPermissionActivity, which runs the callback only for results with
         * this code.
         */
        const val REQUEST_CODE = 4100

        /**
         * Asks for the missing permissions (the requests, location for the GPS, background
         * location) and runs [callback] once all are granted; asks to draw over other apps when
         * [overlay] and that is not allowed yet.
         */
        fun requestAppPermissions(
            activity: OverlayPermissionActivity,
            requests: Array<TNPermissionRequest>,
            location: Boolean,
            overlay: Boolean,
            backgroundLocation: Boolean,
            callback: Runnable
        ) {
            val permissions = requests.map { it.permission }.toMutableList()
            if (location) permissions += listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (backgroundLocation) permissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
            // Opens the overlay screen without waiting for it, so the callback may run before the
            // user has decided.
            if (overlay && !Settings.canDrawOverlays(activity)) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)))
            }
            // Only ungranted permissions are asked for. Example: with fine location granted and
            // coarse not, only coarse is requested.
            val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) {
                callback.run()
            } else {
                // Stored before asking, because the result arrives later in
                // onRequestPermissionsResult.
                activity.permissionsGrantedCallback = callback
                ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
            }
        }
    }
}
