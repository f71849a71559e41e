/*
 * Tests DriverSpeedWarningService through its start, update and stop actions, with Host standing
 * in for the device. start() asks the app to start the service and lets Host run it. controller()
 * reads the private speedController so the limit, offset and time frame in force can be checked.
 * breach() drives over speed for longer than the time frame and returns the text of the first new
 * warning toast. The tests change settings before start or update, and send limit broadcasts and
 * power changes in between.
 */
package com.galritro.apac.speedassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import android.widget.Toast;

import com.galritro.apac.common.device.UtilsKt;
import com.galritro.apac.common.speed.SpeedController;
import com.galritro.apac.speedassist.service.DriverSpeedWarningService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** DriverSpeedWarningService as started, updated and stopped by its actions. */
@RunWith(RobolectricTestRunner.class)
public class DriverWarningTest {

    private final Host host = new Host();
    private final Settings settings = new Settings(host.app);

    private DriverSpeedWarningService start(String action) throws Exception {
        // The service is only requested here; runServices creates or restarts it and delivers the
        // start command.
        UtilsKt.startServiceNow(host.app, new Intent(action));
        host.runServices();
        return host.service(DriverSpeedWarningService.class);
    }

    private static SpeedController controller(DriverSpeedWarningService service) {
        // Read by reflection because the controller is a private field. It is null when the
        // service did not set one up.
        return ReflectionHelpers.getField(service, "speedController");
    }

    /** The texts of the warnings that this app has shown, one a warning. */
    private List<String> warnings() {
        Set<Toast> seen = new HashSet<>();
        List<String> texts = new ArrayList<>();
        // Copies the shown-toast list before looping, since toasts can be added from other threads
        // during the loop.
        for (Toast toast : new ArrayList<>(shadowOf(host.app).getShownToasts())) {
            // Only custom-view toasts from this app count, and seen drops a Toast object that
            // appears more than once.
            if (toast.getView() != null && toast.getView().getContext().getApplicationContext() == host.app && seen.add(toast))
                texts.add(((TextView) toast.getView().findViewById(R.id.msgText)).getText().toString());
        }
        return texts;
    }

    /** Drives at the speed for over the time frame; gives the new warning's text, or null without one. */
    private String breach(float kmh) throws InterruptedException {
        // The count before driving marks where new warnings begin.
        int shown = warnings().size();
        host.fix(kmh);
        // 3100 ms passes the 3000 ms time frame. The second fix lets the controller see the
        // over-speed has lasted that long.
        host.advance(3100);
        host.fix(kmh);
        // Waits up to 20 × 50 ms, since the toast can appear after a short delay.
        for (int i = 0; i < 20 && warnings().size() == shown; i++) Thread.sleep(50);
        List<String> warnings = warnings();
        return warnings.size() == shown ? null : warnings.get(shown);
    }

    @Test
    public void warnsOnceWhenOverTheThresholdForTheDuration() throws Exception {
        DriverSpeedWarningService service = start("speedassist.driver.warning.start");
        // With no settings, the limit is 100, the offset 7 and the time frame 3000 ms.
        assertEquals(100f, controller(service).getSpeedLimit(), 0f);
        assertEquals(7f, controller(service).getSpeedLimitOffset(), 0f);
        assertEquals(3000L, controller(service).getOverSpeedTimeFrame());
        // 110 is over 100 + 7, so the user-setting warning is shown.
        assertEquals("You are over the user setting speed limit", breach(110));
        host.idle();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not initialise by itself; the successful init is reported by
        // hand, and the spoken text is checked after it.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Please slow down", speech.getLastSpokenText());
        // A second breach without dropping below the threshold gives no new warning.
        assertNull(breach(110));
        // Going below the threshold re-arms the warning, and the next breach warns again.
        host.fix(90);
        assertEquals("You are over the user setting speed limit", breach(110));
    }

    @Test
    public void companyThresholdWhenManaged() throws Exception {
        settings.setBoolean("company.managed", true, "SPEEDASSIST");
        settings.setInt("company.max.threshold", 80, "SPEEDASSIST");
        start("speedassist.driver.warning.start");
        // When company-managed, the company threshold of 80 applies, and 90 is reported against
        // it.
        assertEquals("You are over the company setting speed limit", breach(90));
    }

    @Test
    public void signpostedAndGeofenceLimitsLowerTheThreshold() throws Exception {
        start("speedassist.driver.warning.start");
        // The navigation app's broadcast sets a signposted limit of 60, and 70 breaches it.
        host.send(new Intent("com.galritro.apac.smartnav3d.action.speed_limit").putExtra("com.galritro.apac.smartnav3d.extra.current_limit", 60));
        assertEquals("You are over the sign posted speed limit", breach(70));
        host.send(new Intent("action.geofence.speed.limit").putExtra("extra.geofence.speed.limit", 50));
        // Drops below first so that the breach at 58 is a new one. 58 exceeds the geofence 50 + 7
        // but not the signposted 60 + 7.
        host.fix(40);
        assertEquals("You are over the geofence speed limit", breach(58));
    }

    @Test
    public void userOffsetIsCappedByTheCompanysAndUpdateRereadsIt() throws Exception {
        DriverSpeedWarningService service = start("speedassist.driver.warning.start");
        settings.setInt("user.max.offset", 12, "SPEEDASSIST");
        settings.setInt("company.max.offset", 10, "SPEEDASSIST");
        // Settings changed after start are not picked up; the offset stays at the default 7.
        assertEquals(7f, controller(service).getSpeedLimitOffset(), 0f);
        start("speedassist.driver.warning.update");
        // The update action re-reads the offsets: the user's 12 is capped to the company's 10.
        assertEquals(10f, controller(service).getSpeedLimitOffset(), 0f);
    }

    @Test
    public void updateStartsAServiceThatPowerStopped() throws Exception {
        start("speedassist.driver.warning.start");
        // Power loss stops the running service.
        host.power(false);
        settings.setInt("user.threshold", 80, "SPEEDASSIST");
        // runServices builds a fresh service for the update action, and it reads the new threshold
        // of 80.
        assertEquals(80f, controller(start("speedassist.driver.warning.update")).getSpeedLimit(), 0f);
        assertEquals("You are over the user setting speed limit", breach(90));
    }

    @Test
    public void disabledWarningStartsNothing() throws Exception {
        settings.setBoolean("driver.warning.enabled", false, "SPEEDASSIST");
        // With warnings disabled, no controller is set up.
        assertNull(controller(start("speedassist.driver.warning.start")));
        // The test passes if a later limit broadcast does not throw while no controller is set up.
        host.send(new Intent("action.geofence.speed.limit").putExtra("extra.geofence.speed.limit", 50));
    }

    @Test
    public void powerDisconnectStopsIt() throws Exception {
        DriverSpeedWarningService service = start("speedassist.driver.warning.start");
        host.power(false);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ignoredPowerKeepsItUntilTheStopAction() throws Exception {
        // This setting lives in the SPEED scope, not SPEEDASSIST.
        settings.setBoolean("speedevent.ignore.power", true, "SPEED");
        DriverSpeedWarningService service = start("speedassist.driver.warning.start");
        host.power(false);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Only the stop action ends it when power is ignored.
        start("speedassist.driver.warning.stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
