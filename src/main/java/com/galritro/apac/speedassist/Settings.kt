package com.galritro.apac.speedassist

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LifecycleOwner

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.service.observeIsServiceEnabled

import org.json.JSONObject

import timber.log.Timber

class Settings(val context: Context) {

    private val db = CommonDatabase.get(context)
    private val commonUtils = Utils(context)

    /**
     * Observes whether the given service is enabled for the current environment and runs
     * [disabledAction] when it is disabled.
     */
    fun observeIsServiceEnabled(
        lifecycleOwner: LifecycleOwner,
        serviceCode: String,
        disabledAction: () -> Unit
    ) {
        val environment = commonUtils.environment()

        lifecycleOwner.observeIsServiceEnabled(
            db,
            environment,
            serviceCode,
            enabledAction = {},
            disabledAction = { disabledAction() }
        )
    }


    /**
     * Return a string value from the local db, or return a default value if we do not have
     * any local config.
     */
    fun getString(key: String, scope: String): String {
        // The default is used only when no row exists or its value is null; a stored empty string
        // is returned as is.
        return getLocalConfig(key, scope)?.value ?: getStringDefault(key)
    }

    /**
     * Return a boolean value from the local db, or return a default value if we do not have
     * any local config.
     */
    fun getBoolean(key: String, scope: String): Boolean {
        // Any stored text other than "true" (in any case) gives false, not the key's default.
        return getLocalConfig(key, scope)?.value?.toBoolean() ?: getBooleanDefault(key)
    }

    /**
     * Return an integer value from the local db, or return a default value if we do not have
     * any local config.
     */
    fun getInt(key: String, scope: String): Int {
        // A stored value that is not a whole number throws NumberFormatException instead of
        // falling back to the default.
        return getLocalConfig(key, scope)?.value?.toInt() ?: getIntDefault(key)
    }

    /**
     * Attempt to find the given config (key, scope) in the local database.
     *
     * @param key Key to use to search for the config.
     * @param scope Category of config to use when retrieving config (usually the app the config is for).
     *
     * @return Database entry corresponding to the given key. If not found, a null value will be returned.
     */
    private fun getLocalConfig(key: String, scope: String): Config? {
        // Rows are matched on environment, scope and key, so values saved under another
        // environment are not seen.
        return db.configDao().findConfig(commonUtils.environment(), scope, key)
    }

    fun setInt(key: String, value: Int, scope: String) {
        // Values are stored as text and parsed back by getInt and getBoolean.
        commonUtils.setConfig(key = key, value = value.toString(), scope = scope)
        broadcastSettingsChange(scope, key)
    }

    fun setBoolean(key: String, value: Boolean, scope: String) {
        commonUtils.setConfig(key = key, value = value.toString(), scope = scope)
        broadcastSettingsChange(scope, key)
    }

    fun getVehicleTypeSettings(): JSONObject {
        val json = getString("VehicleTypeSettings", "COMMON")
        // Throws JSONException if the stored text is not a JSON object.
        return JSONObject(json)
    }


    private fun getStringDefault(key: String): String {
        when(key) {

            "VehicleTypeSettings" -> {
                // Unset vehicle fields are empty strings or -1, with no axle group weights.
                return "{\"category\"   : \"\", \"name\"       : \"\", \"abbr\"       : \"\", \"id\"         : -1, \"tmc\"        : -1, \"axles\"      : \"\", \"speedLimit\" : -1, \"totalMass\"  : -1 , \"axleGroupWeights\" : []}"
            }

            "apps.prioritised" -> {
                return "com.galritro.apac.smartnav3d"
            }

            else -> return ""
        }
    }

    private fun getIntDefault(key: String): Int {

        when(key) {

            "idle.time" -> {
                return 30
            }

            "speed.offset" -> {
                return 2
            }

            "overspeed.delta" -> {
                return 3
            }

            "user.threshold", "company.max.threshold" -> {
                return 100
            }

            "user.max.offset", "company.max.offset" -> {
                return 7
            }

            "user.max.duration", "company.max.duration" -> {
                return 3
            }

            else -> return -1
        }
    }

    private fun getBooleanDefault(key: String): Boolean {
        return when(key) {

            "activate_speed_assist" -> {
                true
            }

            "driver.warning.enabled", "driver.warning.use.signposted" -> {
                true
            }

            "alert.gps", "signposted.disable", "never_start", "company.managed" -> {
                false
            }

            else -> false
        }
    }

    private fun broadcastSettingsChange(scope: String, key: String) {
        val broadcastIntent = Intent("com.galritro.apac.settings.action.changed")
        // Scope and key are added as categories so receivers can filter on them.
        broadcastIntent.addCategory(scope)
        broadcastIntent.addCategory(key)
        context.sendBroadcast(broadcastIntent)
        Timber.i("Sending broadcast change for config '$scope/$key'")

        // Some changes need extra processing
        broadcastGlobalEvents(context, scope, key)
    }

    private fun broadcastGlobalEvents(context: Context, scope: String, key: String) {
        // A vehicle type change is also announced to the navigation app
        if ("VehicleTypeSettings" == key && "COMMON" == scope) {
            context.sendBroadcast(Intent("com.galritro.apac.smartnav3d.action.vehicle_changed"))
        }
    }

    /**
     * Placeholder; no service is reported as disabled.
     *
     * @param serviceName Service to check if disabled.
     */
    fun isServiceDisabled(serviceName: String): Boolean {

        return false
    }
}
