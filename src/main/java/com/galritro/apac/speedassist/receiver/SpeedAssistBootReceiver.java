/*
 * Starts SpeedAssistActivity with an "init.only" extra set to true once the device finishes
 * booting; any other action is only logged.
 */
package com.galritro.apac.speedassist.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galritro.apac.speedassist.ui.SpeedAssistActivity;

import timber.log.Timber;

public class SpeedAssistBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Timber.v("Received :" + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Timber.v("Boot Completed, Checking power :" + intent.getAction());

            Intent serviceIntent = new Intent(context, SpeedAssistActivity.class);
            serviceIntent.putExtra("init.only", true);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(serviceIntent);
        }
    }
}
