/*
 * Stands in for the device under Robolectric: it grants permissions, reports power, runs the
 * services the app starts and delivers GPS fixes. Started services are kept as ServiceControllers
 * keyed by class name. runServices creates or restarts them and delivers each start command.
 * Almost every action ends by draining the main looper, so the app's reaction is done when the
 * call returns. advance moves the shadow clock, so timed behaviour runs without real waiting.
 */
package com.galritro.apac.speedassist;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the device's part for the app under Robolectric: grants the permissions, reports power,
 * runs the services that the app starts and delivers GPS fixes.
 */
public final class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so later starts reach the same instance, as on a device.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Raised for every start command, so each one gets a new id.
     */
    private int startId;

    public Host() {
        // Only the location permissions are granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every media source reports 250 ms of length. Without a media info provider, the shadow
        // player rejects data sources.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(250, 0));
        PackageInfo navigationApp = new PackageInfo();
        navigationApp.packageName = "com.galritro.apac.smartnav3d";
        // Installs the navigation app's package, for lookups of that package.
        shadowOf(app.getPackageManager()).installPackage(navigationApp);
        // A sticky plugged battery state, so code that reads the current battery state finds power
        // connected from the start.
        app.sendStickyBroadcast(battery(true));
    }

    public static Intent battery(boolean plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
    }

    public void power(boolean connected) {
        app.sendStickyBroadcast(battery(connected));
        // Updates the sticky battery state and sends the connect or disconnect broadcast, for code
        // that reads either.
        app.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        idle();
    }

    /** Creates (anew after it stopped itself) and starts each service that the app asked for since the last call. */
    public void runServices() throws ClassNotFoundException {
        // Drains the looper first so start requests that are still queued are recorded.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            // A service that stopped itself is destroyed and built anew, as Android would create a
            // fresh instance.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create();
                services.put(name, service);
            }
            // Start flags are 0, and startId rises on each call.
            service.withIntent(intent).startCommand(0, ++startId);
            // Lets the started service run its work; any services it starts in turn are picked up
            // by the same loop.
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Only works for a service that runServices has already created.
        return (T) services.get(type.getName()).get();
    }

    public void fix(float kmh) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Location speed is in m/s; for example, 36 km/h becomes 10 m/s.
        location.setSpeed(kmh / 3.6f);
        location.setTime(System.currentTimeMillis());
        // Time stamps come from the shadow clocks, so fixes line up with advance().
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    public void gps(boolean enabled) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        idle();
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    public void advance(long millis) {
        // Moves the shadow clock forward and runs the main-looper tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
