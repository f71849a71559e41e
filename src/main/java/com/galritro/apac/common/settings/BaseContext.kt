/*
 * Implemented by BaseService. SettingsChangeHandler casts its context to this type to register
 * receivers.
 */
package com.galritro.apac.common.settings

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

/**
 * A context that keeps the receivers registered through it and unregisters them when it ends.
 */
interface BaseContext {
    fun registerTTReceiver(receiver: BroadcastReceiver, filter: IntentFilter): Intent?
}
