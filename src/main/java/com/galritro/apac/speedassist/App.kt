/*
 * Boots the application by starting a CommsThread with a SpeedAssistNotify callback and listening
 * for config changes. Twelve SPEEDASSIST config keys are registered with the comms thread, each
 * paired with an Intent using the sa.config.changed action. When that action is broadcast, the
 * receiver restarts the app through Utils so that new values take effect on a fresh start. The
 * receiver is registered in onCreate and unregistered in onTerminate.
 */
package com.galritro.apac.speedassist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.multidex.MultiDex

import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.net.ConfigChangeNotify
import com.galritro.apac.speedassist.net.SpeedAssistNotify

import timber.log.Timber

class App: BaseApplication() {

    /**
     * The IntentFilter in onCreate and every Intent passed to addConfigChangeNotify use this
     * action, so they must stay in step.
     */
    private val actionConfigChanged = "sa.config.changed"

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super.attachBaseContext because MultiDex needs the base context to load
        // secondary dex files.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // This must be done for any use of the common code.  We can call in here as the app object
        // is created so the variable is set in the common base class.
        val notify = SpeedAssistNotify(this)
        commsThread = CommsThread(this, notify)
        commsThread.start()

        val configChangeFilter = IntentFilter(actionConfigChanged)
        registerReceiver(configChangeReceiver, configChangeFilter)
        createVehicleChangeListener(notify, true)
        detectRegionAndReconnect()

        commsThread.apply {
            addConfigChangeNotify(ConfigChangeNotify("signposted.disable", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("never_start", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("idle.time", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("speed.offset", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("overspeed.delta", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("alert.gps", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("signposted.speed_chime_duration", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("driver.warning.enabled", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("company.max.threshold", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("company.max.offset", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("company.max.duration", "SPEEDASSIST", Intent(actionConfigChanged)))
            addConfigChangeNotify(ConfigChangeNotify("company.managed", "SPEEDASSIST", Intent(actionConfigChanged)))
        }
    }

    override fun onTerminate() {
        unregisterReceiver(configChangeReceiver)

        super.onTerminate()
    }

    /**
     * This is declared after onCreate but initialised during construction, so it is already set
     * when onCreate registers it.
     */
    private val configChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("Restarting SPEED ASSIST on config value changed [${intent.getStringExtra("config.key")}] from [${intent.getStringExtra("old.value")}] to [${intent.getStringExtra("new.value")}]")
            // Any single key change restarts the whole app rather than reapplying just that value.
            // The log above reads the config.key, old.value and new.value extras, and prints null
            // for any that are absent.
            Utils(context).restartApp()
        }
    }
}
