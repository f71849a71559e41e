/*
 * Unit tests that pin down SpeedController's reports to a SpeedChangeListener. Each listener
 * callback appends a short string with the event's speed to one list, and each test compares that
 * list with the expected sequence. The controller is fed GpsData fixes with explicit millisecond
 * timestamps, so the timing checks need no real clock.
 */
package com.galritro.apac.common.speed;

import static org.junit.Assert.assertEquals;

import com.galritro.apac.common.gps.GpsData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SpeedControllerTest {

    private final List<String> events = new ArrayList<>();
    private final SpeedChangeListener listener = new SpeedChangeListener() {
        public void onOverSpeed(SpeedEvent event) { events.add("over " + event.getSpeed()); }
        public void onSpeedUnderLimit(SpeedEvent event) { events.add("under " + event.getSpeed()); }
        public void onOverSpeedTimeExceed(SpeedEvent event) { events.add("alarm " + event.getSpeed()); }
        public void onSpeedUnavailable() { events.add("unavailable"); }
    };

    /**
     * The third argument is true for a usable fix; false is sent to produce the "unavailable"
     * report.
     */
    private static GpsData fix(float kmh, long millis) {
        return new GpsData(kmh, millis, true);
    }

    @Test
    public void overSpeedStartsAboveLimitPlusOffset() {
        // Limit 60, offset 2 and a 3000 ms frame: 62 is reported as under and 62.5 as over, so a
        // reading counts as over only when it is strictly above 62.
        SpeedController controller = new SpeedController(60, 2, 3000, listener, "");
        controller.onGpsData(fix(62, 0));
        controller.onGpsData(fix(62.5f, 100));
        assertEquals(List.of("under 62.0", "over 62.5"), events);
    }

    @Test
    public void alarmAfterStayingOverForTheTimeFrame() {
        SpeedController controller = new SpeedController(60, 2, 3000, listener, "");
        controller.onGpsData(fix(70, 1000));
        // Over since 1000, this fix comes 2999 ms later and still reports plain over. The fix at
        // 4000, exactly 3000 ms in, raises the alarm.
        controller.onGpsData(fix(70, 3999));
        controller.onGpsData(fix(70, 4000));
        assertEquals(SpeedController.Status.ALARM, controller.getStatus());
        // Dropping under resets the timing, so 70 at 5000 is a new "over" and not an alarm.
        controller.onGpsData(fix(50, 4500));
        controller.onGpsData(fix(70, 5000));
        controller.onGpsData(new GpsData(0, 5500, false));
        assertEquals(List.of("over 70.0", "over 70.0", "alarm 70.0", "under 50.0", "over 70.0", "unavailable"), events);
        // The fix without speed does not overwrite the last valid speed of 70.
        assertEquals(70, controller.getLastValidSetCurrentSpeed());
    }

    @Test
    public void noLimitNeverAlerts() {
        // A limit of -1 reports even 200 as under.
        SpeedController controller = new SpeedController(-1, 2, 0, listener, "");
        controller.onGpsData(fix(200, 0));
        assertEquals(List.of("under 200.0"), events);
    }

    @Test
    public void fixedMaximumCapsTheLimit() {
        SpeedController controller = new SpeedController(100, 0, 3000, listener, "");
        // The fixed maximum of 80 replaces the larger limit of 100. With offset 0, 85 is over.
        controller.setFixedMaxLimit(80);
        controller.onGpsData(fix(85, 0));
        assertEquals(80f, controller.getSpeedLimit(), 0f);
        assertEquals(List.of("over 85.0"), events);
    }

    @Test
    public void warningControllerReportsOnlyChanges() {
        // Five fixes at 110 from 0 to 4000 ms give one "over" and one "alarm", and two fixes at 90
        // give one "under". With this constructor, repeats of the same state add nothing.
        SpeedController controller = new SpeedController(100, 7, 3000, listener, false, true, "");
        for (long t = 0; t <= 4000; t += 1000) controller.onGpsData(fix(110, t));
        controller.onGpsData(fix(90, 5000));
        controller.onGpsData(fix(90, 6000));
        assertEquals(List.of("over 110.0", "alarm 110.0", "under 90.0"), events);
    }
}
