/*
 * Lets services register receivers through BaseContext and unregisters them all in onDestroy, so
 * SettingsChangeHandler's receivers end with the service. A service built on this base cannot be
 * bound, because onBind returns null.
 */
package com.galritro.apac.common.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import com.galritro.apac.common.settings.BaseContext

/**
 * Base of the app's services: receivers registered through [registerTTReceiver] are unregistered
 * when the service is destroyed.
 */
abstract class BaseService : Service(), BaseContext {

    private val receivers = ArrayList<BroadcastReceiver>()

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * A receiver registered with plain registerReceiver instead is not in the list and stays
     * registered after destroy.
     */
    override fun registerTTReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent? {
        receivers.add(receiver)
        return registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy. The list is cleared so that a second call does not
        // unregister twice.
        receivers.forEach { unregisterReceiver(it) }
        receivers.clear()
        super.onDestroy()
    }
}
