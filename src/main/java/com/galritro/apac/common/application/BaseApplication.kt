/*
 * Holds the process-wide pieces the services use: one AppGps built with the application, and a
 * CommsThread that must be assigned before detectRegionAndReconnect or onTerminate touches it.
 * detectRegionAndReconnect reads the broker settings of the current environment from
 * CommonDatabase and hands a new ConnInfo to the comms thread. The comms thread then reconnects on
 * its own thread. createVehicleChangeListener turns settings-changed broadcasts for
 * COMMON/VehicleTypeSettings into CommsNotify.requestConfig calls.
 */
package com.galritro.apac.common.application

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.net.CommonProtocol
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.net.ConnInfo
import com.galritro.apac.common.settings.SettingsChangeHandler

import com.rabbitmq.client.ConnectionFactory

import timber.log.Timber

/**
 * Base of the app: holds the comms thread that the app creates and the GPS that the services share.
 */
open class BaseApplication : Application() {

    /**
     * Reading it before it is assigned throws UninitializedPropertyAccessException, so it must be
     * set before detectRegionAndReconnect or onTerminate runs.
     */
    lateinit var commsThread: CommsThread

    /**
     * Built during construction, before the context is attached. AppGps looks up the
     * LocationManager only when a controller registers, so building it here needs no attached
     * context.
     */
    @JvmField
    val appGPS = AppGps(this)

    override fun onCreate() {
        super.onCreate()
        // Plants the debug tree only when no tree is planted yet, so a tree planted earlier is not
        // doubled and each line is logged once.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }

    /** A COMMON/VehicleTypeSettings change asks the backend for config again when [requestConfig]. */
    fun createVehicleChangeListener(notify: CommsNotify, requestConfig: Boolean) {
        val filter = IntentFilter(SettingsChangeHandler.ACTION_SETTINGS_CHANGED)
        filter.addCategory("COMMON")
        filter.addCategory("VehicleTypeSettings")
        // Registered on the application itself and never unregistered here, so it lasts as long as
        // the process. With requestConfig false it ignores every broadcast.
        registerReceiver(object : BroadcastReceiver() {
            // requestConfig runs on a fresh thread, so onReceive, which runs on the main thread,
            // returns without waiting for it.
            override fun onReceive(context: Context, intent: Intent) {
                // Categories are checked here too: Robolectric, the host here, matches actions only.
                if (requestConfig && filter.matchCategories(intent.categories) == null) Thread { notify.requestConfig() }.start()
            }
        }, filter)
    }

    /**
     * Connects the comms thread to the broker of the current environment, named by the COMMON
     * settings comms.host, comms.port, comms.user and comms.password (this machine's guest
     * account when unset).
     */
    fun detectRegionAndReconnect() {
        val environment = Utils(this).environment()
        val dao = CommonDatabase.get(this).configDao()
        // Reads a COMMON row of the current environment and falls back to the default when the row
        // or its value is missing.
        val setting = { key: String, default: String -> dao.findConfig(environment, "COMMON", key)?.value ?: default }
        val factory = ConnectionFactory().apply {
            host = setting("comms.host", "localhost")
            // A stored port that is not a number makes toInt throw NumberFormatException before
            // any connection is tried.
            port = setting("comms.port", "5672").toInt()
            username = setting("comms.user", "guest")
            password = setting("comms.password", "guest")
            // With recovery off the client does not reconnect by itself; CommsThread's retry loop
            // does that after a shutdown.
            isAutomaticRecoveryEnabled = false
        }
        val deviceId = CommonProtocol.deviceId(this)
        // The empty exchange is AMQP's default exchange, which routes by queue name. The device's
        // queue is named device.<id>.<package>.
        commsThread.connect(ConnInfo(factory, "", "device.$deviceId.$packageName", deviceId))
    }

    override fun onTerminate() {
        // Ends the comms thread's session and loop before the application itself is torn down.
        commsThread.interrupt()
        super.onTerminate()
    }
}
