/*
 * Starts SpeedAssistService directly with an init-controller intent, then checks the broadcasts it
 * sends as fixes, GPS changes, geofence limits and signposted limits arrive. A receiver registered
 * before the service starts records every action in heard, so a test can compare the whole
 * sequence in order. The mode flags and userSpeedController are static and shared with the main
 * screen.
 */
package com.galritro.apac.speedassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.speedassist.service.SpeedAssistService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SpeedAssistService as the main screen starts it: limit 60, offset 2, time frame 3 s. */
@RunWith(RobolectricTestRunner.class)
public class SpeedServiceTest {

    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private SpeedAssistService service;

    @Before
    public void startService() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"over.speed", "under.speed", "over.speed.time.exceeded", "speed.unavailable", "sa.widget.update",
                "action.geofence.inside", "action.geofence.outside", "action.speed.limit.2", "action.speed.limit.manual.mode"})
            filter.addAction(action);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A widget update is recorded as speed/limit/colour, so a missing speed leaves the
                // first part empty, as in "/60/sa.color.gray".
                heard.add(intent.getAction().equals("sa.widget.update")
                        ? intent.getStringExtra("sa.speed") + "/" + intent.getStringExtra("sa.limit") + "/" + intent.getStringExtra("sa.color")
                        : intent.getAction());
            }
        }, filter);
        // These flags are static, so they are set here rather than left at whatever value they
        // hold.
        SpeedAssistService.automatic_mode = false;
        SpeedAssistService.overrideExternalSpeed = false;
        // GPS alerts are switched on so that regaining a fix plays regainGPSPlayer.
        new Settings(host.app).setBoolean("alert.gps", true, "SPEEDASSIST");
        UtilsKt.startServiceNow(host.app, new Intent("com.galritro.apac.speedassist.action.init.controller")
                .putExtra("speed.limit", 60f).putExtra("speed.offset", 2f).putExtra("over.time.frame", 3000L).putExtra("origin", ""));
        host.runServices();
        service = host.service(SpeedAssistService.class);
    }

    @Test
    public void speedAlerts() {
        host.fix(50);
        host.fix(70);
        // A fix of 70 is over 60 plus the offset 2, which sends over.speed but stays green. Only a
        // fix after more than the 3000 ms frame (here 3100 ms) sends over.speed.time.exceeded,
        // turns red and starts the alert sound and toast.
        host.advance(3100);
        host.fix(70);
        assertTrue(service.alertPlayer.isPlaying());
        assertEquals("SPEED ALERT!", ShadowToast.getTextOfLatestToast());
        // A fix of 55, below the limit, stops the alert and returns to under.speed and green.
        host.fix(55);
        assertFalse(service.alertPlayer.isPlaying());
        // Losing GPS sends speed.unavailable with a gray update. Regaining it sends nothing of its
        // own, and the next fix of 50 plays the regain sound.
        host.gps(false);
        host.gps(true);
        host.fix(50);
        assertTrue(service.regainGPSPlayer.isPlaying());
        assertEquals(List.of("under.speed", "50.0/60/sa.color.green", "over.speed", "70.0/60/sa.color.green",
                "over.speed.time.exceeded", "70.0/60/sa.color.red", "under.speed", "55.0/60/sa.color.green",
                "speed.unavailable", "/60/sa.color.gray", "under.speed", "50.0/60/sa.color.green"), heard);
    }

    @Test
    public void geofenceOverridesTheLimit() {
        host.send(new Intent("action.geofence.speed.limit").putExtra("extra.geofence.speed.limit", 40));
        assertEquals(40f, SpeedAssistService.userSpeedController.getSpeedLimit(), 0f);
        assertEquals("GEOFENCE", SpeedAssistService.userSpeedController.getSpeedLimitOrigin());
        host.send(new Intent("action.geofence.speed.limit").putExtra("extra.geofence.speed.limit", -1));
        assertEquals(List.of("action.geofence.inside", "action.geofence.outside"), heard);
        assertEquals(60f, SpeedAssistService.userSpeedController.getSpeedLimit(), 0f);
        // Leaving the geofence restores the init limit 60 and the empty origin passed at init.
        assertEquals("", SpeedAssistService.userSpeedController.getSpeedLimitOrigin());
        SpeedAssistService.userSpeedController = null; // as in a process that no screen has initialised: no crash
        host.send(new Intent("action.geofence.speed.limit").putExtra("extra.geofence.speed.limit", -1));
    }

    @Test
    public void signpostedLimitsUntilFiveMisses() {
        SpeedAssistService.automatic_mode = true;
        Intent sign = new Intent("com.galritro.apac.smartnav3d.action.speed_limit");
        // In automatic mode a signposted 80 replaces the limit and is announced by
        // action.speed.limit.2.
        host.send(new Intent(sign).putExtra("com.galritro.apac.smartnav3d.extra.current_limit", 80));
        assertEquals(80f, SpeedAssistService.userSpeedController.getSpeedLimit(), 0f);
        assertEquals("SIGNPOSTED", SpeedAssistService.userSpeedController.getSpeedLimitOrigin());
        // Six readings of 1030 follow. The test expects exactly one switch to manual mode, after
        // which automatic_mode is false and no further limit is announced.
        for (int i = 0; i < 6; i++) host.send(new Intent(sign).putExtra("com.galritro.apac.smartnav3d.extra.current_limit", 1030));
        assertEquals(List.of("action.speed.limit.2", "action.speed.limit.manual.mode"), heard);
        assertFalse(SpeedAssistService.automatic_mode);
    }
}
