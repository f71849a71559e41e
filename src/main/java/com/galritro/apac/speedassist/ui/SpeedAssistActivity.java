/*
 * Full-screen speed display that lets the driver pick a speed limit from preset buttons, take the
 * current speed as the limit, or follow a signposted limit in automatic mode. It recolours a
 * speedometer image and flashes the speed text when the limit is exceeded. onCreate asks
 * SpeedAssistService to initialise its controller and registers broadcast receivers. The service's
 * init-finished broadcast triggers finishInit, which builds the buttons and only then clears
 * initInProgress, so guarded receivers and listeners ignore events until the buttons exist. Mode,
 * thresholds and geofence flags are static fields of SpeedAssistService that this activity both
 * reads and writes, and button choices are saved as LAST_SET_SPEED, which manual mode reloads.
 */
package com.galritro.apac.speedassist.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.common.permissions.OverlayPermissionActivity;
import com.galritro.apac.common.permissions.TNPermissionRequest;
import com.galritro.apac.common.settings.BaseContext;
import com.galritro.apac.common.settings.SettingsChangeHandler;
import com.galritro.apac.common.speed.SpeedEvent;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.speedassist.R;
import com.galritro.apac.speedassist.Settings;
import com.galritro.apac.speedassist.model.VehicleType;
import com.galritro.apac.speedassist.service.SpeedAssistService;
import com.galritro.apac.speedassist.ui.customViews.CustomRadioButton;
import com.galritro.apac.speedassist.ui.customViews.RadioButtonGroup;
import com.galritro.apac.speedassist.util.UserPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;

import timber.log.Timber;

public class SpeedAssistActivity extends OverlayPermissionActivity implements BaseContext, RadioButtonGroup.SelectionChangedListener {
    /**
     * Read in onCreate as a boolean extra, defaulting to true, to seed
     * SpeedAssistService.automatic_mode before any view exists.
     */
    public static final String ACTION_AUTO_MODE = "sa.action.auto_mode";
    /**
     * Separator inside relaunch_as; onDestroy splits on it, so "a_DELIM_b" becomes broadcast
     * action "a" with "b" as the start.speedassist.extra value.
     */
    public static final String ACTION_DELIMITER = "_DELIM_";
    TextView txtUnit, txtOverride, speedLimitTxt;
    ImageView btnBack;
    
    RadioButtonGroup btnGroup;
    CustomRadioButton btnSetCurrentSpeed, btnHighestSpeed;
    CheckBox signpostedCheckbox;
    
    /**
     * All keys are read from this provider under the "SPEEDASSIST" scope.
     */
    private Settings settingsProvider = new Settings(this);
    /**
     * Stays -1 until onCreate loads LAST_SET_SPEED; it is later clamped to the vehicle maximum by
     * selectDefaultButton and overwritten by adopted signposted limits.
     */
    int speedLimit = -1;

    /**
     * Preset buttons use their own speed as id, so this id stays distinct only while no preset
     * equals it.
     */
    private static final int ID_SET_CURRENT_SPEED = 9999;
    /**
     * map_installed turns false when the navigation package lookup fails. currentlyInvalid is set
     * by onSpeedUnavailable and cleared by setSpeed, so the grey-out and the later colour restore
     * each run once per outage.
     */
    boolean map_installed = true, currentlyInvalid = false;
    /**
     * Chooses which view togglePostedSpeedSign shows: the signposted sign when true, the
     * set-current view when false.
     */
    volatile boolean showSignPostedLimit = false;
    /**
     * When true, the signposted-limit receivers are never registered and
     * toggleDisableSignpostedLimitFromConfig hides the checkbox and forces manual mode.
     */
    boolean disable_signposted_limit = true;
    /**
     * When non-null, onDestroy broadcasts an intent built from this value.
     */
    String relaunch_as = null;
    
    Utils commonUtils = new Utils(this);
    /**
     * Every receiver registered through the helpers is appended here. The list is never emptied,
     * so later unregisterReceivers calls meet receivers that are already unregistered and rely on
     * its catch.
     */
    ArrayList<BroadcastReceiver> registeredReceivers = null;
    
    /**
     * Replaced in onCreate by a pixel dimension; applied when the set-current button shows a
     * number instead of its label.
     */
    float currentSpeedTextSize = 10;

    /**
     * On each power connect or disconnect broadcast, rechecks power to either arm or cancel the
     * delayed stop.
     */
    private BroadcastReceiver powerChangedReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Timber.i("Received " + intent + ", checking power");
            checkPower();
        }

    };
    
    /**
     * Dispatches the speed controller's broadcasts; the three speed events carry their data as a
     * parcelable "speed.event" extra.
     */
    private BroadcastReceiver speedControllerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("over.speed")) {
                onOverSpeed(intent.getParcelableExtra("speed.event"));
            } else if (action.equals("under.speed")) {
                onSpeedUnderLimit(intent.getParcelableExtra("speed.event"));
            } else if (action.equals("speed.unavailable")) {
                onSpeedUnavailable();
            } else if (action.equals("over.speed.time.exceeded")) {
                onOverSpeedTimeExceed(intent.getParcelableExtra("speed.event"));
            } else if (action.equals("com.galritro.apac.speedassist.action.init.finished")) {
                finishInit();
            }
        }
    };

    /**
     * On the first entry into a geofence, remembers in turnSignPostedBackOn whether automatic mode
     * was checked and then unchecks it. Repeated inside broadcasts skip this step, because by then
     * the box is already unchecked and would overwrite the remembered state with false.
     */
    private BroadcastReceiver geofenceInsideReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Received geofenceInsideReceiver");
            if (!insideGeofence) {
                if (signpostedCheckbox.isChecked()) {
                    SpeedAssistService.turnSignPostedBackOn = true;
                    signpostedCheckbox.setChecked(false);
                }
                else {
                    SpeedAssistService.turnSignPostedBackOn = false;
                }
            }
            txtOverride.setText("GEOFENCE ZONE");
            // Simulates a tap on the set-current button, so the limit is taken from the current
            // speed while inside the zone.
            btnSetCurrentSpeed.performClick();
            signpostedCheckbox.setEnabled(false);
            insideGeofence = true;
        }

    };
    
    /**
     * Leaving the zone restores the label and the checkbox, clears any preset selection and
     * rechecks automatic mode if it was on before entry.
     */
    private BroadcastReceiver geofenceOutsideReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.i("Received geofenceOutsideReceiver");
            txtOverride.setText("");
            signpostedCheckbox.setEnabled(true);
            btnGroup.clearCheck();
            if (SpeedAssistService.turnSignPostedBackOn) {
                signpostedCheckbox.setChecked(true);
            }
            // insideGeofence is cleared only when the service's geofence limit is negative, so a
            // zero limit keeps the activity treating itself as inside.
            if (SpeedAssistService.geofenceSpeedLimit < 0)
            insideGeofence = false;
        }

    };
    
    /**
     * Shows the "sa.limit" string as-is on the speed limit text.
     */
    private BroadcastReceiver fixedSpeedLimitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String defaultSpeedLimit = intent.getStringExtra("sa.limit");
            Timber.i("Received DEFAULT SPEED LIMIT UPDATE : " + defaultSpeedLimit);
            updateDefaultSpeedLimit(defaultSpeedLimit);
        }
    };

    /**
     * Ignored during init. switchMode re-applies whatever automatic_mode currently holds; this
     * receiver only re-enables the checkbox.
     */
    private BroadcastReceiver speedLimitAutomaticReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!initInProgress) {
                Timber.i("Received SPEED LIMIT AUTOMATIC");
                switchMode();
                signpostedCheckbox.setEnabled(true);
            }
        }
    };

    /**
     * Ignored during init. It disables the checkbox so the user cannot re-enter automatic mode
     * while no limit is available.
     */
    private BroadcastReceiver speedLimitManualReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!initInProgress) {
                Timber.i("Received SPEED LIMIT MANUAL");
                switchMode();
                signpostedCheckbox.setEnabled(false);
                TNDialogKt.showToast(SpeedAssistActivity.this, "Speed Limit is not currently available, disabling auto mode.", Toast.LENGTH_LONG);
            }
        }
    };

    /**
     * Receives signposted limit updates. A missing extra yields 1030, the same value
     * updatePostedSpeedSign shows as a placeholder.
     */
    private BroadcastReceiver speedLimit2Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!initInProgress) {
                int limit = intent.getIntExtra("com.galritro.apac.smartnav3d.extra.current_limit", 1030);
                Timber.i("Received SPEED LIMIT 2: " + limit);

                // Adopts the signposted limit when the user's threshold is above it, or when the
                // current limit is within the threshold and no alternative was chosen. Example:
                // user picked 80 (threshold 80) and the sign says 60, so 80 > 60 and the limit
                // becomes 60. If the sign says 100 with alternativeLimitSelected true, neither
                // condition holds and the limit stays 80. With no user choice the threshold is
                // Integer.MAX_VALUE, so every sign is adopted.
                if (SpeedAssistService.speedLimitThreshold > limit || (SpeedAssistService.userSpeedController.getSpeedLimit() <= SpeedAssistService.speedLimitThreshold && !SpeedAssistService.alternativeLimitSelected)) {
                    SpeedAssistService.userSpeedController.setSpeedLimit(limit, "SIGNPOSTED");
                    speedLimit = (int) SpeedAssistService.userSpeedController.getSpeedLimit();
                }
                // Buttons are re-validated only with a valid GPS fix, and not while an alternative
                // limit below the threshold is held in automatic mode.
                if ((!SpeedAssistService.alternativeLimitSelected || SpeedAssistService.speedLimitThreshold > limit || !SpeedAssistService.automatic_mode) && SpeedAssistService.userSpeedController.getLatestGpsData() != null && SpeedAssistService.userSpeedController.getLatestGpsData().isValid())
                    validateButtons(SpeedAssistService.userSpeedController.getLastValidSetCurrentSpeed(), limit);
                // Shows the controller's limit rather than the broadcast one, because the
                // broadcast limit may not have been adopted.
                updatePostedSpeedSign((int) SpeedAssistService.userSpeedController.getSpeedLimit());
            }
        }
    };

    TextView currentSpeedText = null;
    SharedPreferences userPreferences;
    /**
     * defaultButtonId becomes the largest preset not above the vehicle maximum and is the fallback
     * when a manual selection is cleared. The button sizes are replaced by dimensions in
     * populateFullScreenButtons, and the offset is passed to the service at init.
     */
    int defaultButtonId, buttonHeight = 80, buttonWidth = 150, speedLimitOffset;
    /**
     * Stored in milliseconds; an "overspeed.delta" setting of 5 gives 5000.
     */
    long overSpeedTimeFrame;
    boolean sygic_3D_installed = false;
    /**
     * initOnly comes from the "init.only" extra: it shows the loading panel and finishes as soon
     * as init completes. initInProgress is true from onCreate until the end of finishInit.
     */
    boolean initOnly = false, initInProgress = false, insideGeofence=false;

    /** Awake Log + */
    Handler handler = new Handler();

    Object stopLock = new Object();
    /**
     * Set when power is lost; stopRunner only finishes the activity while it is true. A cancel
     * removes the posted runnable and leaves the flag as it is.
     */
    boolean stopAfterDelay = false;
    /**
     * Grace period in milliseconds between losing power and stopping.
     */
    private long delayBeforeStop = 2000;
    private Runnable stopRunner = new Runnable() {
        @Override
        public void run() {

            if (stopAfterDelay) {
                Timber.i("delayBeforeStop time exceed. Stopping the activity.");
                unregisterReceivers();
                finish();
            } else {
                Timber.i("stopAfterDelay : false. Continuing the activity.");
            }
        }
    };

    /** Awake Log - */

    /** Alert Log + */
    Handler alertHandler = new Handler();
    /**
     * True while the speed text flashes; alertTask reschedules itself only while this holds.
     */
    boolean alarm = false;
    private static long ALARM_STATE_BG_INVISIBLE_TIME = 1000; // Range of the colour falling edge (RED Color only)
    private static long ALARM_STATE_BG_VISIBLE_TIME = 1000; // Range of the colour rising edge(Red Clour only)
    /**
     * While alarm is set, alternates the speed text between red and white, with a 1000 ms gap each
     * way. Once alarm is false, the next run paints it white and stops rescheduling.
     */
    private Runnable alertTask = new Runnable() {
        @Override
        public void run() {
            if (!alarm) {
                currentSpeedText.setTextColor(getResources().getColor(R.color.white));
                return;
            } else {
                // Compares the default colour of the text's colour state list with the red
                // resource to decide which way to toggle.
                if (currentSpeedText.getTextColors().getDefaultColor() != getResources().getColor(R.color.red)) {
                    currentSpeedText.setTextColor(getResources().getColor(R.color.red));
                    alertHandler.postDelayed(this, ALARM_STATE_BG_VISIBLE_TIME);
                } else {
                    currentSpeedText.setTextColor(getResources().getColor(R.color.white));
                    alertHandler.postDelayed(this, ALARM_STATE_BG_INVISIBLE_TIME);
                }
            }
        }
    };

    /** Alert Log - */

    private static final int MASK_IMG_WARNING_OFF = 1;
    /**
     * Used as plain switch cases in showImage, not combined as bits; any other value, including
     * the OFF mask, shows the green speedometer.
     */
    private static final int MASK_IMG_WARNING_NO_GPS = 2;
    private static final int MASK_IMG_WARNING_ORANGE = 4;
    private static final int MASK_IMG_WARNING_RED = 8;

    /**
     * Screen-bright wake lock, acquired in onResume and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before anything else, so every guarded receiver and listener ignores events until
        // finishInit clears it.
        initInProgress = true;
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppThemeFullScreen);

        initOnly = getIntent().getBooleanExtra("init.only", false);

        // Requests an empty permission list; checkServiceEnabled is passed as the completion
        // callback.
        TNPermissionRequest.Companion.requestAppPermissions(this, new TNPermissionRequest[0], true, true, false, this::checkServiceEnabled);

        currentSpeedTextSize = getResources().getDimensionPixelSize(R.dimen.current_speed_btn_txt_size);

        // Starts the driver warning service by action as soon as the activity is created.
        UtilsKt.startServiceNow(this, new Intent("speedassist.driver.warning.start"));
        
        SpeedAssistService.automatic_mode = getIntent().getBooleanExtra(ACTION_AUTO_MODE, true);

        // When the package is known to be installed, the second lookup in the try block below is
        // skipped.
        if (com.galritro.apac.speedassist.util.Utils.isApplicationInstalled(this, "com.galritro.apac.smartnav3d")) {
            sygic_3D_installed = true;
        }

        setContentView(R.layout.main2d);

        speedLimitTxt = findViewById(R.id.speedText);
        
        if (initOnly) {
        	findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but acquired only in onResume; ACQUIRE_CAUSES_WAKEUP turns the screen on at
        // acquire time.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SpeedAssist:Screen on while activity displayed");
        
        // The list must exist before the registerReceiver helper calls further down.
        registeredReceivers = new ArrayList<BroadcastReceiver>();

        userPreferences = UserPreferences.getUserPreferences(getApplicationContext());
        disable_signposted_limit = settingsProvider.getBoolean("signposted.disable", "SPEEDASSIST");
        // After init, a change to this setting re-reads it and re-applies the mode. During init,
        // finishInit applies it instead.
        SettingsChangeHandler.registerBooleanChangeListener("signposted.disable", this, new SettingsChangeHandler.BooleanSettingsChangeListener(){
            @Override
            public void onSettingsChanged(Boolean oldVal, Boolean newVal) {
                if (!initInProgress) {
                    disable_signposted_limit = settingsProvider.getBoolean("signposted.disable", "SPEEDASSIST");
                    toggleDisableSignpostedLimitFromConfig();
                }
            }
        }, "SPEEDASSIST");
        speedLimitOffset = settingsProvider.getInt("speed.offset", "SPEEDASSIST");
        overSpeedTimeFrame = settingsProvider.getInt("overspeed.delta", "SPEEDASSIST") * 1000L;

        // Last chosen limit, or -1 if none was ever saved.
        speedLimit = com.galritro.apac.speedassist.util.Utils.getInt(userPreferences, "LAST_SET_SPEED", -1);
        AudioManager audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        // Maps the ring volume proportionally onto the music stream. Example: ring at 5 of 7 with
        // a music maximum of 15 gives 15*5/7 = 10 in integer arithmetic. Multiplying first keeps
        // the precision that dividing first would lose.
        int bracketingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * audioManager.getStreamVolume(AudioManager.STREAM_RING) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC,
                bracketingVolume, 0 );

        // Starts with the green speedometer until the first speed event arrives.
        showImage(MASK_IMG_WARNING_OFF);
        
        btnBack = findViewById(R.id.speedOptionBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                finish();
            }

        });

        txtUnit = findViewById(R.id.txtUnit);
        txtOverride = findViewById(R.id.txtOverride);

        currentSpeedText = findViewById(R.id.textViewCurrentSpeed);
        currentSpeedText.setText("");

        signpostedCheckbox = findViewById(R.id.speedOptionAuto);
        // Seeded before the listener is attached, so this call does not trigger it.
        signpostedCheckbox.setChecked(SpeedAssistService.automatic_mode);
        try {

            // If the package is missing, getPackageInfo throws NameNotFoundException. Control then
            // jumps to the catch, which hides the checkbox, marks the map as absent and forces
            // manual mode, and no listener is attached.
            if (!sygic_3D_installed)
                getPackageManager().getPackageInfo("com.galritro.apac.smartnav3d", PackageManager.GET_ACTIVITIES);
            
            // Checking disables the preset buttons. userUncheckedSignPosted remembers an uncheck
            // so finishInit can re-apply it on the next launch.
            signpostedCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!initInProgress) {
                    if (isChecked) {
                        if (btnGroup != null) {
                            for (CustomRadioButton btn: btnGroup.getChildren()) {
                                btn.setEnabled(false);
                            }
                        }
                    }
                    SpeedAssistService.automatic_mode = isChecked;
                    switchMode();
                    SpeedAssistService.userUncheckedSignPosted = !isChecked;
                }
            });
        } 
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Timber.d("Map app is not installed, Automatic mode will be disabled.");
            signpostedCheckbox.setVisibility(View.GONE);
            map_installed = false;
            SpeedAssistService.automatic_mode = false;
        }
        
        // Sends the saved limit and offset as floats, plus the time frame in milliseconds. The
        // service answers with the init.finished broadcast that leads to finishInit.
        Intent initIntent = new Intent("com.galritro.apac.speedassist.action.init.controller");
        initIntent.putExtra("speed.limit", (float)speedLimit);
        initIntent.putExtra("speed.offset", (float)speedLimitOffset);
        initIntent.putExtra("over.time.frame", overSpeedTimeFrame);
        initIntent.putExtra("origin", "");
        UtilsKt.startServiceNow(this, initIntent);

        Timber.i("Registering the GPS receiver with update action : ");

        registerReceiver(fixedSpeedLimitReceiver, "sa.widget.update");
        // Signposted-limit receivers are registered only here. Enabling the setting later does not
        // register them for this activity instance.
        if (map_installed && !disable_signposted_limit)
        {
            registerReceiver(speedLimitAutomaticReceiver,
                    "action.speed.limit.automatic.mode");
            registerReceiver(speedLimitManualReceiver,
                    "action.speed.limit.manual.mode");
            registerReceiver(speedLimit2Receiver,
                    "action.speed.limit.2");

        }
        registerReceiver(geofenceInsideReceiver, "action.geofence.inside");
        registerReceiver(geofenceOutsideReceiver, "action.geofence.outside");

        registerReceiver(powerChangedReceiver,
                new String[] {
                        Intent.ACTION_POWER_DISCONNECTED,
                        Intent.ACTION_POWER_CONNECTED
                    }
            );

        // One filter covers all five controller actions handled by speedControllerReceiver.
        registerReceiver(speedControllerReceiver,
                "over.speed",
                "under.speed",
                "speed.unavailable",
                "over.speed.time.exceeded",
                "com.galritro.apac.speedassist.action.init.finished");

    }

    private void updateDefaultSpeedLimit(String defaultSpeedLimit) {
        if (speedLimitTxt != null)
            speedLimitTxt.setText(defaultSpeedLimit);
    }

    /**
     * The vehicle maximum is set first, because populateFullScreenButtons picks defaultButtonId
     * against it and selectDefaultButton clamps to it.
     */
    private void finishInit() {
        VehicleType vehicleType = VehicleType.getCurrentVehicleType(settingsProvider);

        if(vehicleType.isValid()) {
            SpeedAssistService.userSpeedController.setFixedMaxLimit(vehicleType.getSpeedLimit());
        }

        String predefinedSpeeds = settingsProvider.getString("speed.predefined", "SPEEDASSIST");
        String[] speeds = com.galritro.apac.speedassist.util.Utils.getStringArray(predefinedSpeeds, ",", null);

        populateFullScreenButtons(speeds);

        Timber.d("Starting speedController with update action:  and Limit, offset, timeOffset: " + speedLimit + ","
                + speedLimitOffset + "," + overSpeedTimeFrame);

        // Runs while initInProgress is still true, so the checkbox listener ignores the setChecked
        // calls; switchMode is called directly instead.
        toggleDisableSignpostedLimitFromConfig();

        // Opens user settings in a new task and closes this screen.
        findViewById(R.id.settingsBtn).setOnClickListener(view -> {
            Intent intent = new Intent(SpeedAssistActivity.this, UserSettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        });

        // A positive geofence limit from the service puts the screen straight into geofence mode.
        overrideSpeed(SpeedAssistService.geofenceSpeedLimit);

        // finish does not return early, so the guard below is still cleared.
        if (initOnly)
        	finish();

        initInProgress = false;
        
        // Runs after the guard is cleared, so the checkbox listener fires and switches to manual
        // mode, keeping the user's earlier uncheck.
        if (SpeedAssistService.userUncheckedSignPosted && signpostedCheckbox.isChecked()) {
            signpostedCheckbox.setChecked(false);
        }
    }

    /**
     * Targets SpeedAssistService explicitly, with the action telling it what to start.
     */
    private void startExplicitService(String action) {
        Intent mapIntent = new Intent(this, SpeedAssistService.class);
        mapIntent.setAction(action);
        startService(mapIntent);
    }

    private void checkServiceEnabled() {
        // When the service is reported disabled, shows a dialog whose pending intent reopens this
        // activity and then finishes. Unit is returned for the Kotlin callback.
        settingsProvider.observeIsServiceEnabled(this, "SPEEDASSIST", () -> {
            TNDialogKt.showServiceDisabledDialog(
                    this,
                    "SPEEDASSIST",
                    PendingIntent.getActivity(
                            this,
                            0,
                            new Intent(this, SpeedAssistActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            );

            finish();
            return Unit.INSTANCE;
        });
    }

    private void turnScreenON() {
        // The isHeld checks keep acquire and release balanced across repeated resume and pause.
        if(!wakeLock.isHeld())
            wakeLock.acquire();
    }

    private void releaseScreenON() {
        if(wakeLock.isHeld())
            wakeLock.release();
    }
    
    /**
     * Records the limit in externalSpeedLimit. A positive value enters geofence mode and sets
     * overrideExternalSpeed, so the set-current selection uses externalSpeedLimit instead of the
     * measured speed.
     */
    private void overrideSpeed(int geofenceLimit) {
        SpeedAssistService.externalSpeedLimit = geofenceLimit;
        if (geofenceLimit > 0) {
            if (!insideGeofence) {
                if (signpostedCheckbox.isChecked()) {
                    SpeedAssistService.turnSignPostedBackOn = true;
                    signpostedCheckbox.setChecked(false);
                }
                else {
                    SpeedAssistService.turnSignPostedBackOn = false;
                }
            }
            txtOverride.setText("GEOFENCE ZONE");
            SpeedAssistService.overrideExternalSpeed = true;
            btnSetCurrentSpeed.performClick();
            // Cleared after the click, so a geofence-imposed limit is not counted as a user
            // choice.
            SpeedAssistService.userOverridden = false;
            signpostedCheckbox.setEnabled(false);
            insideGeofence = true;
        }
        else if (SpeedAssistService.overrideExternalSpeed){
            SpeedAssistService.overrideExternalSpeed = false;
            txtOverride.setText("");
            signpostedCheckbox.setEnabled(true);
            btnGroup.clearCheck();
            if (SpeedAssistService.turnSignPostedBackOn) {
                signpostedCheckbox.setChecked(true);
            }
        }
        // Only a negative limit clears insideGeofence; zero leaves it set.
        if (geofenceLimit < 0) {
            insideGeofence = false;
        }
    }
    
    /**
     * Without a map, or with signposted limits disabled, forces manual mode and hides the
     * checkbox; otherwise turns automatic mode on and shows it. switchMode runs before setChecked.
     */
    private void toggleDisableSignpostedLimitFromConfig()
    {
        if (disable_signposted_limit || !map_installed) {
            SpeedAssistService.automatic_mode = false;
            switchMode();
            signpostedCheckbox.setChecked(false);
            signpostedCheckbox.setVisibility(View.GONE);
        } else {
            SpeedAssistService.automatic_mode = true;
            switchMode();
            signpostedCheckbox.setChecked(true);
            signpostedCheckbox.setVisibility(View.VISIBLE);
        }
    }
    
    private void populateFullScreenButtons(String speeds[]) {
        int[] speedList = new int[] { 60, 70, 80, 90, 100 };
        // Configured speeds replace the defaults only when there are at least three. A non-numeric
        // entry makes Integer.valueOf throw.
        if (speeds != null && speeds.length >= 3) {
            speedList = new int[speeds.length];
            for (int i = 0; i < speeds.length; i++) {
                speedList[i] = Integer.valueOf(speeds[i]);
            }
        }

        defaultButtonId = 0;
        CustomRadioButton button;
        LinearLayout leftLayout, rightLayout;
        ViewGroup.LayoutParams lp;
        ViewGroup.MarginLayoutParams mp;

        // Picks the largest preset not above the vehicle maximum: presets 60 to 100 with a maximum
        // of 80 give 80. If none qualifies it stays 0.
        for (int speed : speedList) {
            if (speed > defaultButtonId && speed <= SpeedAssistService.userSpeedController.getFixedMaxLimit())
                defaultButtonId = speed;
        }

        // Sorting happens after the default is chosen, which does not depend on order.
        Arrays.sort(speedList);

        // logic to add buttons to linear layout
        // i.e. buttons: 45, 60, 70 - add 45, 60 to left, 70, 'Set Current Speed' to right
        // i.e. buttons: 60, 70, 80, 90 - skip 60, add 70, 80 to left, 90, 'Set Current Speed' to right

        btnGroup = new RadioButtonGroup(this);

        leftLayout = findViewById(R.id.btnLeftLayout);
        rightLayout = findViewById(R.id.btnRightLayout);

        // Skips the smallest preset when the count is even, so together with the set-current
        // button the columns balance. With six presets, j=1 and bound=3: 70, 80 and 90 go left,
        // the rest plus set-current go right. With five, j=0 and bound=2: three go left and two
        // plus set-current go right.
        int j = (speedList.length % 2 == 0) ? 1 : 0; 

        buttonWidth = getResources().getDimensionPixelSize(R.dimen.speed_btn_width);
        buttonHeight = getResources().getDimensionPixelSize(R.dimen.speed_btn_height);
        float textSize = getResources().getDimensionPixelSize(R.dimen.speed_btn_txt_size);

        // One MarginLayoutParams instance with a 10 px top margin is shared by every button.
        lp = new ViewGroup.LayoutParams(buttonWidth, buttonHeight);
        mp = new LinearLayout.LayoutParams(lp);
        mp.setMargins(0, 10, 0, 0);

        
        int bound = speedList.length / 2;
        for (int i = j; i < speedList.length; i++) {
            LinearLayout layout = i <= bound ? leftLayout : rightLayout;
            // Both id and value are the speed, so the id doubles as the limit in
            // onSelectionChanged, validateButtons and selectDefaultButton.
            button = btnGroup.addButton(this, speedList[i], speedList[i]);
            button.setBackgroundResource(R.drawable.speed_assist_button);
            button.setButtonDrawable(R.drawable.blank);
            button.setLayoutParams(mp);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(ContextCompat.getColor(this, R.color.gray));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setText(String.valueOf(speedList[i]));
            button.setIncludeFontPadding(false);
            button.requestLayout();
            layout.addView(button);
        }

        // Has no speed value; its id is the sentinel handled separately in every button loop.
        btnSetCurrentSpeed = btnGroup.addButton(this, ID_SET_CURRENT_SPEED, null);
        btnSetCurrentSpeed.setBackgroundResource(R.drawable.speed_assist_button);
        btnSetCurrentSpeed.setButtonDrawable(R.drawable.blank);
        btnSetCurrentSpeed.setLayoutParams(mp);
        btnSetCurrentSpeed.setGravity(Gravity.CENTER);
        btnSetCurrentSpeed.setTextColor(ContextCompat.getColor(this, R.color.gray));
        btnSetCurrentSpeed.setText(R.string.setCurrentSpeed);
        btnSetCurrentSpeed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        
        btnSetCurrentSpeed.setIncludeFontPadding(false);
        btnSetCurrentSpeed.requestLayout();
        rightLayout.addView(btnSetCurrentSpeed);


        Button clearButton = findViewById(R.id.btnClearSpeeds);
        // Clearing counts as a user override even though no new limit is set here.
        clearButton.setOnClickListener(view -> {
            btnGroup.clearCheck();
            SpeedAssistService.userOverridden = true;
        });
    }


    /**
     * Switches mode to manual or automatic.
     */
    private void switchMode() {
    	// Does nothing until the service reports init finished. It then unchecks every button and
    	// enables them only in manual mode.
    	if (SpeedAssistService.initFinished) {
    		for (CustomRadioButton btn: btnGroup.getChildren()) {
    			btn.setChecked(false);
    			btn.setEnabled(!SpeedAssistService.automatic_mode);
    		}
	        Timber.d("Switching Mode to ->%s", (SpeedAssistService.automatic_mode) ? "automatic" : "manual");
	        if (SpeedAssistService.automatic_mode) {
	            showSignPostedLimit = true;
                // With no user cap, speedLimit2Receiver adopts any signposted limit.
                SpeedAssistService.speedLimitThreshold = Integer.MAX_VALUE;
	            btnSetCurrentSpeed.setTextAppearance(getApplicationContext(), R.style.speedSetCurrentTextStyle);
	            btnSetCurrentSpeed.setText(R.string.setCurrentSpeed);
	            if (SpeedAssistService.userSpeedController.getLatestGpsData() != null && SpeedAssistService.userSpeedController.getLatestGpsData().isValid()) {
	            	validateButtons(SpeedAssistService.userSpeedController.getLastValidSetCurrentSpeed(), (int) SpeedAssistService.userSpeedController.getSpeedLimit());
	            }
	        } else {
	            // Manual mode re-applies the saved limit as a user limit and checks the matching
	            // button.
	            speedLimit = com.galritro.apac.speedassist.util.Utils.getInt(userPreferences, "LAST_SET_SPEED", -1);
	            SpeedAssistService.userSpeedController.setSpeedLimit(speedLimit, "USER SET");
	            showSignPostedLimit = false;
	            selectDefaultButton(speedLimit);
	        }

	        togglePostedSpeedSign(showSignPostedLimit);
    	}
    }


    /**
     * Without a map the set-current view is always shown. Hiding the sign while the checkbox is
     * checked unchecks it; after init, that fires the listener and switches to manual.
     */
    private void togglePostedSpeedSign(boolean show) {
        View signpostedView = findViewById(R.id.speedLimitSign);
        View setcurrentView = findViewById(R.id.speedLimitDefault);
        if (!map_installed) {
            signpostedView.setVisibility(View.GONE);
            setcurrentView.setVisibility(View.VISIBLE);            
        } else {        
            signpostedView.setVisibility(show ? View.VISIBLE : View.GONE);
            setcurrentView.setVisibility(show ? View.GONE : View.VISIBLE);
            if (!show && signpostedCheckbox.isChecked())
            {
                signpostedCheckbox.setChecked(false);
            }
        }
    }

    /**
     * 1030, the default in speedLimit2Receiver, shows the placeholder string instead of a number.
     */
    private void updatePostedSpeedSign(int limit) {
        TextView signLimit = findViewById(R.id.signText);
        if (limit == 1030)
            signLimit.setText(getString(R.string.limitPlaceHolder));
        else
            signLimit.setText(Integer.toString(limit));
    }

    /**
     * Disables presets above the vehicle maximum; if the requested one is among them, btnID
     * becomes -1. In manual mode that falls back, through onSelectionChanged(null, -1), to
     * defaultButtonId. Otherwise a matching preset is checked, or the value is shown on the
     * set-current button. Example: maximum 80 and request 90 fall back to 80; request 75 with no
     * 75 preset shows "75" on set-current.
     */
    private void selectDefaultButton(int btnID) {
        speedLimit = Math.min(btnID, SpeedAssistService.userSpeedController.getFixedMaxLimit());
        int maximumSpeed = SpeedAssistService.userSpeedController.getFixedMaxLimit();
        
        for (CustomRadioButton btn : btnGroup.getChildren()) {
            if (btn.getId() > maximumSpeed && btn.getId() != ID_SET_CURRENT_SPEED) {
                setEnableCustomButton(btn, false);
                if (btn.getId() == btnID) {
                    btnID = -1;
                }
            }
        }
        if (btnID == -1 && !SpeedAssistService.automatic_mode) {
            onSelectionChanged(null, -1);
            return;
        } else if (btnGroup.hasViewWithId(btnID)) {
            btnGroup.checkButtonWithId(btnID);
        } else {
            btnSetCurrentSpeed.setText(String.valueOf(btnID));
            btnGroup.checkButtonWithId(ID_SET_CURRENT_SPEED);
        }
    }

    /**
     * Clamps the sign to the vehicle maximum. It then enables presets at or below it and enables
     * set-current only if the current speed is at or below it. Example: sign 70 with maximum 100
     * leaves 60 and 70 enabled, disables 80 and 90, and a speed of 75 disables set-current.
     */
    private void validateButtons(int currentSpeed, int signpostedLimit) {
        signpostedLimit = Math.min(signpostedLimit, SpeedAssistService.userSpeedController.getFixedMaxLimit());
        for (CustomRadioButton btn: btnGroup.getChildren()) {
            int id = btn.getId();
            boolean checked = btn.isChecked();        
            
            if (id == ID_SET_CURRENT_SPEED) {
                boolean enabled = currentSpeed <= signpostedLimit;
                // A checked set-current button that still shows its label and becomes unusable in
                // automatic mode switches the display back to the sign.
                if (!enabled && checked && SpeedAssistService.automatic_mode && btnSetCurrentSpeed.getText().equals(getText(R.string.setCurrentSpeed))) {
                    showSignPostedLimit = true;                    
                }
                boolean wasButtonEnabled = setEnableCustomButton(btn, enabled);
                if (!wasButtonEnabled && enabled && checked) {
                    onSelectionChanged(btn, id);
                }
            } else {
                boolean enabled = id <= signpostedLimit;
                // A checked preset above the new sign gives way to the sign and drops the
                // alternative-limit flag, so speedLimit2Receiver adopts signs again.
                if (!enabled && checked && SpeedAssistService.automatic_mode) {
                    showSignPostedLimit = true;
                    SpeedAssistService.alternativeLimitSelected = false;
                }
                boolean wasButtonEnabled = setEnableCustomButton(btn, enabled);
                // Re-apply the selection when a checked button becomes enabled again.
                if (!wasButtonEnabled && enabled && checked) {
                    onSelectionChanged(btn, id);
                }
            }
        }
    }

    /**
     * Returns the previous state so callers can detect a disabled-to-enabled transition.
     */
    private boolean setEnableCustomButton(CustomRadioButton btn, boolean enabled) {
        boolean wasButtonEnabled = btn.isEnabled();
        btn.setEnabled(enabled);
        return wasButtonEnabled;
    }
    
    /**
     * Builds one filter from all given actions and records the receiver. The inner call resolves
     * to the platform overload taking an IntentFilter.
     */
    private void registerReceiver(BroadcastReceiver receiver, String ... filters) {
        IntentFilter fltr = new IntentFilter();
        for (String filter : filters) {
            fltr.addAction(filter);
        }        
        registerReceiver(receiver, fltr);
        registeredReceivers.add(receiver);
    }

    /**
     * If device on charge continue Speed Assist,
     * if not continue Speed Assist for the delayBeforeStop.
     */
    public void checkPower() {
        if (commonUtils.isPowerConnected()) {
            Timber.i("Power connected. Continue running Speed Assist.");
            handler.removeCallbacks(stopRunner);
        } else {
            Timber.i("Power disconnected. Setting timer before stopping the speed assist.");
            stopAfterDelay = true;
            handler.postDelayed(stopRunner, delayBeforeStop);
        }
    }

    private void unregisterReceivers() {
        // The platform throws for a receiver that is no longer registered. Catching per receiver
        // keeps the loop going, which matters because this runs from stopRunner, sendDestroyed and
        // onDestroy over the same list.
        for (BroadcastReceiver receiver : registeredReceivers) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onDestroy() {
        
        Timber.i("Destroying the Speed Assist");
        // Pending callbacks are removed first, so neither stopRunner nor alertTask runs against a
        // destroyed activity.
        handler.removeCallbacks(stopRunner);
        alertHandler.removeCallbacks(alertTask);
        sendDestroyed();
        
        if(relaunch_as!=null){
            // Only a two-part split adds the extra; a value without the delimiter broadcasts its
            // whole text as the action.
            String[] pack_action=relaunch_as.split(ACTION_DELIMITER);
            Intent relaunch_intent= new Intent(pack_action[0]);
            if(pack_action.length==2){
                relaunch_intent.putExtra("start.speedassist.extra", pack_action[1]);    
            }
            sendBroadcast(relaunch_intent);
        }
        unregisterReceivers();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        // Lets the screen turn off while the activity is not in the foreground.
        releaseScreenON();
    }

    protected void onResume() {
        super.onResume();

        // Re-reads the vehicle type on every resume so the maximum follows settings changes; the
        // controller is null-checked before use.
        VehicleType vehicleType = VehicleType.getCurrentVehicleType(settingsProvider);
        if(vehicleType.isValid() && SpeedAssistService.userSpeedController != null) {
            SpeedAssistService.userSpeedController.setFixedMaxLimit(vehicleType.getSpeedLimit());
        }

        turnScreenON();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both service actions are re-sent on every start, not only on creation.
        startExplicitService("com.galritro.apac.smartnav3d.action.start_service");
        startExplicitService("com.galritro.apac.speedassist.action.ACTIVATOR_START");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    private void sendDestroyed() {
        try {
            // Exceptions are absorbed here, and onDestroy unregisters again right after.
            unregisterReceivers();
        } catch (Exception e1) {}
    }

    /**
     * Over the limit but still within the time frame: stops any flashing, shows the orange
     * speedometer and updates the speed. In automatic mode it re-applies the sign view that
     * validateButtons may have changed.
     */
    public void onOverSpeed(SpeedEvent speedEvent) {
        stopAlert();
        showImage(MASK_IMG_WARNING_ORANGE);
        setSpeed((int) speedEvent.getSpeed());

        if (SpeedAssistService.automatic_mode) {
            togglePostedSpeedSign(showSignPostedLimit);
        }
    }

    public void onSpeedUnderLimit(SpeedEvent speedEvent) {
        stopAlert();
        showImage(MASK_IMG_WARNING_OFF);

        int speed = (int) speedEvent.getSpeed();
        // Speeds below 4 are shown as 0; a reading of 3.7 truncates to 3 and displays 0.
        if (speed < 4)
            speed = 0;
        setSpeed(speed);

        // Applied after setSpeed, which may have just restored white after an outage.
        currentSpeedText.setTextColor(ContextCompat.getColor(this, R.color.green));

        if (SpeedAssistService.automatic_mode) {
            togglePostedSpeedSign(showSignPostedLimit);
        }
    }

    public void onSpeedUnavailable() {
        // Only the first unavailable event in a row disables set-current; setSpeed re-enables it
        // when speed returns.
        if (!currentlyInvalid) {
            currentlyInvalid = true;
            setBtnSetCurrentSpeedEnabled(false);
        }

        stopAlert();

        showImage(MASK_IMG_WARNING_NO_GPS);
        currentSpeedText.setText("");
        currentSpeedText.setTextColor(Color.GRAY);
        txtUnit.setTextColor(Color.GRAY);
        Timber.i("onSpeedUnavailable, Speed Not Available");
    }

    /**
     * Over the limit beyond the time frame: shows the speed and starts the alarm.
     */
    public void onOverSpeedTimeExceed(SpeedEvent speedEvent) {
        boolean fromSignpost = speedEvent.getSpeedEventOrigin().equals("SIGNPOSTED"); 
        setSpeed((int) speedEvent.getSpeed());
        startAlert(fromSignpost);

        if (SpeedAssistService.automatic_mode) {
            togglePostedSpeedSign(showSignPostedLimit);
        }
    }

    private void setSpeed(int speed) {
        // First speed after an outage restores the white colours and re-enables set-current once.
        if (currentlyInvalid) {
            currentlyInvalid = false;
            currentSpeedText.setTextColor(Color.WHITE);
            txtUnit.setTextColor(Color.WHITE);
            setBtnSetCurrentSpeedEnabled(true);
        }

        String speedStr = String.valueOf(speed);
        currentSpeedText.setText(speedStr);
        if (!txtUnit.getText().equals(R.string.speed_unit)) {
            txtUnit.setText(R.string.speed_unit);
        }
        // In manual mode, set-current is usable only while the speed does not exceed the vehicle
        // maximum.
        if (!SpeedAssistService.automatic_mode) {
            setBtnSetCurrentSpeedEnabled(speed <= SpeedAssistService.userSpeedController.getFixedMaxLimit());
        }
        // In automatic mode after init, buttons are re-validated against the current speed and the
        // controller's limit.
        if (SpeedAssistService.automatic_mode && !initInProgress) {
            validateButtons(speed, (int) SpeedAssistService.userSpeedController.getSpeedLimit());
        }
    }

    /**
     * Runs only when no alarm is active, so repeated events do not reset the volume or restart the
     * flashing. The volume mapping matches onCreate, and the first toggle to red comes after 1000
     * ms.
     */
    private void startAlert(boolean fromSignpost) {
        if (!alarm) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int bracketingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * currentVolume / maxVolume;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, bracketingVolume, 0);

            alarm = true;
            showImage(MASK_IMG_WARNING_RED);
            alertHandler.postDelayed(alertTask, ALARM_STATE_BG_VISIBLE_TIME);
        }
    }

    /**
     * Removes the pending toggle; the text keeps its current colour until another call sets it.
     */
    private void stopAlert() {
        alarm = false;
        alertHandler.removeCallbacks(alertTask);
    }

    private void showImage(int warning) {

        ImageView speedo = findViewById(R.id.speedo);

        switch (warning) {
            case (MASK_IMG_WARNING_NO_GPS):
                speedo.setImageResource(R.drawable.speed_assist_speedo_gray);
                break;
            case MASK_IMG_WARNING_ORANGE:
                speedo.setImageResource(R.drawable.speed_assist_speedo_orange);
                break;
            case MASK_IMG_WARNING_RED:
                speedo.setImageResource(R.drawable.speed_assist_speedo_red);
                break;
            default:
                speedo.setImageResource(R.drawable.speed_assist_speedo_green);
        }
    }

    /**
     * Guarded because the button exists only after finishInit has built the buttons.
     */
    private void setBtnSetCurrentSpeedEnabled(boolean enabled) {
        if (btnSetCurrentSpeed != null) {
            setEnableCustomButton(btnSetCurrentSpeed, enabled);
        }
    }

    @Override
    public void onSelectionChanged(final CustomRadioButton button, final int ID) {
        SpeedAssistService.userOverridden = true;

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                CustomRadioButton btn = button;
                int id = ID;
                if (btn == null) {
                    if (SpeedAssistService.automatic_mode) {
                        for (CustomRadioButton b: btnGroup.getChildren())
                            b.setChecked(false);
                        SpeedAssistService.speedLimitThreshold = Integer.MAX_VALUE;
                        // Resets the label unless the button is disabled and already shows it.
                        if (btnSetCurrentSpeed.isEnabled() || !btnSetCurrentSpeed.getText().equals(getText(R.string.setCurrentSpeed)))
                            btnSetCurrentSpeed.setText(R.string.setCurrentSpeed);
                        showSignPostedLimit = true;
                        updatePostedSpeedSign(speedLimit);
                        SpeedAssistService.alternativeLimitSelected = false;
                        validateButtons(SpeedAssistService.userSpeedController.getLastValidSetCurrentSpeed(), speedLimit);
                        return;
                    } else {
                        btnGroup.checkButtonWithId(defaultButtonId);
                        btn = btnGroup.getCheckedButton();
                        id = defaultButtonId;
                    }
                }

                String origin = "USER SET";
                if (id == ID_SET_CURRENT_SPEED) {
                    // Set-current applies only with a valid controller reading or an active
                    // geofence override. Inside a geofence it uses externalSpeedLimit; otherwise
                    // it uses the last valid measured speed.
                    if (SpeedAssistService.userSpeedController.getIsValid() || SpeedAssistService.overrideExternalSpeed) {
                        int currentSpeed = (SpeedAssistService.overrideExternalSpeed ? SpeedAssistService.externalSpeedLimit : SpeedAssistService.userSpeedController.getLastValidSetCurrentSpeed());
                        Timber.i("Setting currentSpeed :" + currentSpeed);

                        SharedPreferences.Editor editor = userPreferences.edit();
                        editor.putInt("LAST_SET_SPEED", currentSpeed);
                        editor.apply();
                        btnSetCurrentSpeed.setText(String.valueOf(currentSpeed));
                        btnSetCurrentSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSpeedTextSize);
                        if (SpeedAssistService.automatic_mode)
                            SpeedAssistService.speedLimitThreshold = currentSpeed;
                        // The origin is tagged GEOFENCE during an override and USER SET otherwise.
                        SpeedAssistService.userSpeedController.setSpeedLimit(currentSpeed, SpeedAssistService.overrideExternalSpeed?"GEOFENCE":origin);
                    }
                } 
                else {
                        // The set-current button goes back to its label only while it is enabled.
                        if (btnSetCurrentSpeed != null && btnSetCurrentSpeed.isEnabled())
                            btnSetCurrentSpeed.setText(R.string.setCurrentSpeed);
                        
                    btn.setTextAppearance(getApplicationContext(), R.style.speedOptionTextStyle_checked);
                    Timber.d("Speed limit changed. New Limit :" + id);

                    SharedPreferences.Editor editor = userPreferences.edit();
                    editor.putInt("LAST_SET_SPEED", id);
                    editor.apply();
                    if (SpeedAssistService.automatic_mode)
                        SpeedAssistService.speedLimitThreshold = id;

                    SpeedAssistService.userSpeedController.setSpeedLimit(id, "USER SET");
                }

                // In automatic mode a manual pick becomes the alternative limit and hides the sign
                // until validateButtons or a clear brings it back.
                if (SpeedAssistService.automatic_mode) {
                    showSignPostedLimit = false;
                    SpeedAssistService.alternativeLimitSelected = true;
                    togglePostedSpeedSign(false);
                }
            }
        }, 100);
    }

    /**
     * Public registration path that also records the receiver, so the same unregister loop covers
     * it.
     */
    public Intent registerTTReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registeredReceivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }
}
