/*
 * Ties a lifecycle owner to the enabled state of one service in CommonDatabase. A receiver on the
 * application context listens for ACTION_SERVICE_STATE_CHANGED, filters by the service-code extra
 * and reads the state again. It is removed at ON_DESTROY.
 */
package com.galritro.apac.common.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.speedassist.model.Environment

/**
 * Runs [enabledAction] or [disabledAction] for the stored state of the service now, and again each
 * time that state is stored, until the owner is destroyed.
 */
fun LifecycleOwner.observeIsServiceEnabled(
    db: CommonDatabase,
    environment: Environment,
    serviceCode: String,
    enabledAction: () -> Unit,
    disabledAction: () -> Unit
) {
    // Reads the stored state each time rather than anything in the broadcast, so a missing row
    // counts as enabled.
    val check = { if (db.isServiceEnabled(environment, serviceCode)) enabledAction() else disabledAction() }
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every broadcast for this code runs an action again, even if the state did not
            // change, so an action can run several times in a row.
            if (serviceCode == intent.getStringExtra(CommonDatabase.EXTRA_SERVICE_CODE)) check()
        }
    }
    // The application context outlives the owner, so only the ON_DESTROY observer unregisters this
    // receiver.
    val context = db.context.applicationContext
    // Registered before the first check, so a change stored after that check still arrives.
    context.registerReceiver(receiver, IntentFilter(CommonDatabase.ACTION_SERVICE_STATE_CHANGED))
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) context.unregisterReceiver(receiver)
        }
    })
    // Runs once now on the caller's thread; later runs come from the receiver on the main thread.
    check()
}
