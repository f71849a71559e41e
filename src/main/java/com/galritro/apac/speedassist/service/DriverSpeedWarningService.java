/*
 * Runs as a foreground service that watches GPS speed against a speed limit and, after a sustained
 * breach, warns the driver with a repeated on-screen message and a spoken request to slow down.
 * onCreate loads the thresholds and registers receivers for sign-posted limits from the map
 * application, geofence overrides and power disconnection. onStartCommand creates or replaces the
 * SpeedController, which is fed by the application's AppGps and reports back through the
 * SpeedChangeListener callbacks. Every limit broadcast goes through updateSpeedLimit, which takes
 * the smallest active limit, records its origin for the message and pushes it to the live
 * controller.
 */
package com.galritro.apac.speedassist.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.gps.AppGps;
import com.galritro.apac.common.gps.GpsData;
import com.galritro.apac.common.service.BaseService;
import com.galritro.apac.common.speed.SpeedChangeListener;
import com.galritro.apac.common.speed.SpeedController;
import com.galritro.apac.common.speed.SpeedEvent;
import com.galritro.apac.speedassist.App;
import com.galritro.apac.speedassist.R;
import com.galritro.apac.speedassist.Settings;
import com.galritro.apac.speedassist.notirfication.SpeedAssistNotification;

import java.util.HashMap;

public class DriverSpeedWarningService extends BaseService implements SpeedChangeListener {
    public static final String ACTION_START_DRIVER_WARNING_SERVICE = "speedassist.driver.warning.start";
    public static final String ACTION_STOP_DRIVER_WARNING_SERVICE = "speedassist.driver.warning.stop";
    public static final String ACTION_UPDATE_DRIVER_WARNING_SPEED = "speedassist.driver.warning.update";
    public static final String LOG_TAG = "DriverWarningService";

    private boolean is_service_active = true;
    private boolean is_speeding = false;
    private boolean driver_warning_displayed = false;
    private boolean on_hold = false;

    private Handler handler;

    /**
     * Integer.MAX_VALUE means this source sets no limit, so it never wins a Math.min in
     * updateSpeedLimit.
     */
    private int signPostedLimit = Integer.MAX_VALUE;
    private int fixedSpeedLimit = Integer.MAX_VALUE;
    /**
     * Starts at Integer.MAX_VALUE, which counts as an active geofence that has no effect on the
     * minimum. A received value of -1, which is also the default when the extra is missing,
     * switches the geofence branch off.
     */
    private int geofenceSpeedLimit = Integer.MAX_VALUE;
    /**
     * Only read from settings and logged; nothing else in this class uses it.
     */
    private int checkingInterval;
    private float speedLimitOffset;
    private float speedLimit;
    /**
     * Read from settings in seconds and multiplied by 1000 when it is passed to SpeedController.
     */
    private long overSpeedTimeFrame;
    private SpeedLimitOrigin speedLimitOrigin;
    boolean isCompanyManaged = false;
    boolean useSignPosted = true;

    private SpeedController speedController;

    private Settings settingsProvider = new Settings(this);
    Utils commonUtils = new Utils(this);

    private AppGps appGPS = null;

    private BroadcastReceiver geofenceSpeedLimitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The local variable shadows the field, so the assignment below has to name the outer
            // instance explicitly.
            int geofenceSpeedLimit = intent.getIntExtra("extra.geofence.speed.limit", -1);
            Log.i(LOG_TAG, "Received GEOFENCE SPEED LIMIT OVERRIDE -> " + geofenceSpeedLimit);
            DriverSpeedWarningService.this.geofenceSpeedLimit = geofenceSpeedLimit;

            updateSpeedLimit();
        }
    };

    public DriverSpeedWarningService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(SpeedAssistNotification.NOTIFICATION_SA_NOTIFY, SpeedAssistNotification.getNotificationForService(this));

        appGPS = ((App) getApplication()).appGPS;

        if(!is_service_active) return;

        getSpeedConfigs();

        try {
            // Throws NameNotFoundException when the map application is missing, skipping the listener
            if(!com.galritro.apac.speedassist.util.Utils.isApplicationInstalled(this, "com.galritro.apac.smartnav3d")){
                getPackageManager().getPackageInfo("com.galritro.apac.smartnav3d", 0);
            }

            registerTTReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    signPostedLimit = intent.getIntExtra("com.galritro.apac.smartnav3d.extra.current_limit", Integer.MAX_VALUE);
                    // A value of 1030 is treated the same as a missing extra and clears the
                    // sign-posted limit.
                    if(signPostedLimit == Integer.MAX_VALUE || signPostedLimit == 1030) {
                        signPostedLimit = Integer.MAX_VALUE;
                    } else {
                        Log.d(LOG_TAG, "Current Sign Posted Speed Limit = " + signPostedLimit);
                    }

                    updateSpeedLimit();
                }
            }, new IntentFilter("com.galritro.apac.smartnav3d.action.speed_limit"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "Map or Map3D application is not installed, no signposted listener!");
        }

        handler = new Handler();

        registerTTReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // When this setting is on, unplugging power leaves the service running.
                if(settingsProvider.getBoolean("speedevent.ignore.power", "SPEED")){return;}

                // While speeding, on_hold is set and the receiver waits one second before the
                // service stops.
                if (is_speeding) {
                    try {
                        on_hold = true;
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {

                    }
                }

                stopSelf();
            }
        }, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

        registerTTReceiver(geofenceSpeedLimitReceiver, new IntentFilter("action.geofence.speed.limit"));
    }

    /**
     * Thresholds come from the company settings when the device is company managed, otherwise from
     * the user settings. The offset and duration are always capped by the company values. For
     * example, a user offset of 15 with a company offset of 10 gives 10, and an unset user value
     * of -1 also takes the company value.
     */
    private void getSpeedConfigs(){
        isCompanyManaged = settingsProvider.getBoolean("company.managed", "SPEEDASSIST");
        useSignPosted = settingsProvider.getBoolean("driver.warning.use.signposted", "SPEEDASSIST");

        if(isCompanyManaged){
            Log.d(LOG_TAG, "Speed threshold is managed by the company.");
            fixedSpeedLimit = settingsProvider.getInt("company.max.threshold", "SPEEDASSIST");
            speedLimitOrigin = SpeedLimitOrigin.COMPANY_SET;
        } else {
            Log.d(LOG_TAG, "Speed threshold is NOT managed by the company, using user settings.");
            fixedSpeedLimit = settingsProvider.getInt("user.threshold", "SPEEDASSIST");
            speedLimitOrigin = SpeedLimitOrigin.USER_SET;
        }

        speedLimitOffset = settingsProvider.getInt("user.max.offset", "SPEEDASSIST");
        overSpeedTimeFrame = settingsProvider.getInt("user.max.duration", "SPEEDASSIST");
        checkingInterval = settingsProvider.getInt("idle.time", "SPEEDASSIST");

        int companyOffset = settingsProvider.getInt("company.max.offset", "SPEEDASSIST");
        int companyDuration = settingsProvider.getInt("company.max.duration", "SPEEDASSIST");
        if(speedLimitOffset == -1 || speedLimitOffset > companyOffset)
            speedLimitOffset = companyOffset;
        if(overSpeedTimeFrame == -1 || overSpeedTimeFrame > companyDuration)
            overSpeedTimeFrame = companyDuration;

        // This resets speedLimit to the fixed threshold, discarding any sign-posted or geofence
        // minimum until the next broadcast calls updateSpeedLimit.
        speedLimit = fixedSpeedLimit;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // This is re-read on every start command, so disabling the feature in settings makes later
        // starts return without creating a controller.
        is_service_active = settingsProvider.getBoolean("driver.warning.enabled", "SPEEDASSIST");

        if(!is_service_active){
            Log.i(LOG_TAG, "DriverWarning Service has not been activated on this device!");
            return START_NOT_STICKY;
        }

        Log.i(LOG_TAG, "DriverWarning Service onStartCommand()");

        String action = null;
        if(intent != null){
            action = intent.getAction();
        }

        // A null intent, as delivered on a START_STICKY restart, or a null action is handled as a
        // start request. A repeated start keeps the existing controller, so AppGps never gets two
        // registrations from this path.
        if(action == null || action.equals(ACTION_START_DRIVER_WARNING_SERVICE)) {
            if (speedController == null) {
                getSpeedConfigs();

                speedController = new SpeedController(speedLimit, speedLimitOffset, overSpeedTimeFrame * 1000, this, false, true, "");
                appGPS.registerCallback(speedController);
            }

            Log.d(LOG_TAG, "\n Speed Limit = " + speedController.getSpeedLimit()
                    + "\n Checking Interval = " + checkingInterval
                    + "\n Speed Limit Offset = " + speedController.getSpeedLimitOffset()
                    + "\n OverSpeed Time Frame = " + speedController.getOverSpeedTimeFrame());
        }
        else if(action.equals(ACTION_UPDATE_DRIVER_WARNING_SPEED)){
            // Update swaps in a new controller built from freshly read settings. The old one is
            // unregistered first so that only one controller receives GPS callbacks.
            getSpeedConfigs();
            appGPS.unRegisterCallback(speedController);

            speedController = new SpeedController(speedLimit, speedLimitOffset, overSpeedTimeFrame * 1000, this, false, true, "");
            appGPS.registerCallback(speedController);

            Log.d(LOG_TAG, "\n Speed Limit = " + speedController.getSpeedLimit()
                    + "\n Checking Interval = " + checkingInterval
                    + "\n Speed Limit Offset = " + speedController.getSpeedLimitOffset()
                    + "\n OverSpeed Time Frame = " + speedController.getOverSpeedTimeFrame());
        }
        else if(action.equals(ACTION_STOP_DRIVER_WARNING_SERVICE)){
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The controller is unregistered so AppGps stops calling into a destroyed service, and the
        // text-to-speech engine is released.
        if(speedController != null) appGPS.unRegisterCallback(speedController);
        commonUtils.closeTextToSpeech();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onOverSpeed(SpeedEvent event) {
        Log.d(LOG_TAG, "onOverSpeed( " + speedLimit + " [" + speedLimitOrigin + "] ) -> " + event.getSpeed());
    }

    @Override
    public void onOverSpeedTimeExceed(SpeedEvent event) {
        // The warning fires only while the controller reports ALARM. driver_warning_displayed
        // limits it to once per breach until onSpeedUnderLimit clears the flag.
        if(speedController.getStatus() == SpeedController.Status.ALARM) {
            Log.d(LOG_TAG, "onOverSpeedTimeExceed( " + speedLimit + " [" + speedLimitOrigin + "] ) -> " + event.getSpeed());
            if(!driver_warning_displayed) {
                showDriverWarning();
                driver_warning_displayed = true;
            }
        }
    }

    @Override
    public void onSpeedUnderLimit(SpeedEvent event) {
        Log.d(LOG_TAG, "onSpeedUnderLimit( " + speedController.getSpeedLimit() + " [" + speedLimitOrigin + "] ) -> " + event.getSpeed());
        // Clearing the flag re-arms the warning for the next breach.
        driver_warning_displayed = false;
    }

    @Override
    public void onSpeedUnavailable() {
        Log.d(LOG_TAG, "onSpeedUnavailable( " + speedLimit + " [" + speedLimitOrigin + "] )" );

        GpsData gpsData = speedController.getLatestGpsData();
        SpeedEvent event = new SpeedEvent(gpsData, SpeedEvent.EventType.SPEED_UNAVAILABLE, "Unavailable");
        // The event is built here but not passed on anywhere.
        event.speed = -1.0f;
    }

    private void showDriverWarning() {
        // The origin phrase from MSG_MAP is inserted into the localized message, for example
        // "geofence" when a geofence override set the limit.
        String string = getString(R.string.breach_speed_limit_message, MSG_MAP.get(speedLimitOrigin));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.custom_toast_layout, null);

        // set the text in the view
        TextView tv = layout.findViewById(R.id.msgText);
        tv.setText(string);

        final Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // A short toast is shown again every second for eight iterations, keeping the message on
        // screen for roughly eight seconds. Any exception ends the loop early.
        Thread t = new Thread() {
            public void run() {
                int i = 0;
                while (i < 8) {
                    try {
                        toast.show();
                        sleep(1000);
                        i += 1;
                    } catch (Exception e) {
                        Log.e("Error", "", e);
                        break;
                    }
                }
            }
        };
        t.start();

        try {
            // Speech failures are swallowed, so the visual warning still stands when
            // text-to-speech cannot run.
            commonUtils.requestTextToSpeech(getString(R.string.please_slow_down));
        } catch (Exception exception){}
    }

    private enum SpeedLimitOrigin {
        COMPANY_SET,
        USER_SET,
        SIGN_POSTED,
        GEOFENCE
    };

    /**
     * This is synchronized because the sign-posted and geofence receivers both call it and write
     * the same limit fields. Only the sources that are in use take part in the minimum. For
     * example, with fixed 100, sign-posted 80 and geofence 60, the result is 60.
     */
    private synchronized void updateSpeedLimit(){
        boolean is_geofence_active = (geofenceSpeedLimit != -1);
        float newLimit;

        if(useSignPosted && is_geofence_active)
            newLimit = Math.min(Math.min(signPostedLimit, geofenceSpeedLimit), fixedSpeedLimit);
        else if(is_geofence_active)
            newLimit = Math.min(geofenceSpeedLimit, fixedSpeedLimit);
        else if(useSignPosted)
            newLimit = Math.min(signPostedLimit, fixedSpeedLimit);
        else
            newLimit = fixedSpeedLimit;

        Log.d(LOG_TAG, "Updating the Speed Limit -> new Limit is " + newLimit);

        speedLimit = newLimit;
        // Ties are settled in this order: geofence first, then sign-posted, then the fixed
        // setting. For example, if the sign-posted and geofence limits are both 50, the origin is
        // GEOFENCE.
        if(speedLimit == geofenceSpeedLimit)
            speedLimitOrigin = SpeedLimitOrigin.GEOFENCE;
        else if(speedLimit == signPostedLimit && useSignPosted)
            speedLimitOrigin = SpeedLimitOrigin.SIGN_POSTED;
        else if(isCompanyManaged)
            speedLimitOrigin = SpeedLimitOrigin.COMPANY_SET;
        else
            speedLimitOrigin = SpeedLimitOrigin.USER_SET;

        // Before onStartCommand has built a controller, only the fields change. The next
        // controller is then built from getSpeedConfigs, not from this value.
        if(speedController != null) speedController.setSpeedLimit(speedLimit);
    }

    /**
     * Double-brace initialization creates an anonymous HashMap subclass that is filled when the
     * service instance is constructed. It covers all four origins, so the lookup in
     * showDriverWarning returns a phrase for any origin that has been set.
     */
    HashMap<SpeedLimitOrigin, String> MSG_MAP = new HashMap<SpeedLimitOrigin, String>(){
        {
            put(SpeedLimitOrigin.SIGN_POSTED, "sign posted");
            put(SpeedLimitOrigin.USER_SET, "user setting");
            put(SpeedLimitOrigin.COMPANY_SET, "company setting");
            put(SpeedLimitOrigin.GEOFENCE, "geofence");
        }
    };
}
