/*
 * Holds the callback that TNPermissionRequest.requestAppPermissions leaves when it must ask the
 * user, and runs it from the permission result.
 */
package com.galritro.apac.common.permissions

import android.content.pm.PackageManager

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of screens that ask for permissions with [TNPermissionRequest]: runs the waiting callback
 * once every asked permission is granted.
 */
open class OverlayPermissionActivity : AppCompatActivity() {

    /**
     * Set by requestAppPermissions. It stays set after a denial, so a later full grant with the
     * same request code still runs it.
     */
    internal var permissionsGrantedCallback: Runnable? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == TNPermissionRequest.REQUEST_CODE && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            permissionsGrantedCallback?.run()
            // Cleared so that the callback runs at most once.
            permissionsGrantedCallback = null
        }
    }
}
