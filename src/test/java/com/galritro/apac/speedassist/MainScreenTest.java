/*
 * Drives the speed-assist main screen and its settings screen under Robolectric and checks what a
 * driver would see: the row of limit buttons, the limit the shared speed controller holds, the
 * values the settings screen stores, and when a screen closes itself. Every screen is opened
 * through open, so the service it starts has run before a test reads
 * SpeedAssistService.userSpeedController.
 */
package com.galritro.apac.speedassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.speedassist.model.Environment;
import com.galritro.apac.speedassist.service.SpeedAssistService;
import com.galritro.apac.speedassist.ui.SpeedAssistActivity;
import com.galritro.apac.speedassist.ui.UserSettingsActivity;
import com.galritro.apac.speedassist.ui.customViews.NumberPicker;
import com.galritro.apac.speedassist.util.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own Host and
     * Settings. Settings is declared second because it needs host.app.
     */
    private final Host host = new Host();
    private final Settings settings = new Settings(host.app);

    private SpeedAssistActivity open(Intent intent) throws Exception {
        // runServices is called straight after setup so that the service the screen started has
        // run before any limit is read.
        SpeedAssistActivity activity = Robolectric.buildActivity(SpeedAssistActivity.class, intent).setup().get();
        host.runServices();
        return activity;
    }

    /** Switches off the signposted (automatic) mode, as a driver unticking it. */
    private static SpeedAssistActivity manual(SpeedAssistActivity activity) {
        // Clicks only while the box is ticked, so a screen already in manual mode is left alone.
        // performClick runs the box's click listener as a tap would.
        CheckBox automatic = activity.findViewById(R.id.speedOptionAuto);
        if (automatic.isChecked()) automatic.performClick();
        return activity;
    }

    /**
     * Joins the labels of the left layout's children, then the right layout's. Each label is
     * followed by a space, or by "(off) " when that child is disabled, so a disabled 90 reads
     * "90(off)". Every child must be a TextView or the cast throws.
     */
    private static String buttons(SpeedAssistActivity activity) {
        StringBuilder labels = new StringBuilder();
        for (int id : new int[] {R.id.btnLeftLayout, R.id.btnRightLayout}) {
            LinearLayout layout = activity.findViewById(id);
            for (int i = 0; i < layout.getChildCount(); i++)
                labels.append(((TextView) layout.getChildAt(i)).getText()).append(layout.getChildAt(i).isEnabled() ? " " : "(off) ");
        }
        return labels.toString().trim();
    }

    private float limitAfterClick(SpeedAssistActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives the click 200 ms of clock time before the static controller is read.
        host.advance(200);
        return SpeedAssistService.userSpeedController.getSpeedLimit();
    }

    @Test
    public void manualLimit() throws Exception {
        SpeedAssistActivity activity = manual(open(new Intent()));
        host.advance(200);
        assertEquals("60 70 80 90 100 Set current speed", buttons(activity));
        assertEquals(100f, SpeedAssistService.userSpeedController.getSpeedLimit(), 0f);
        // The click is found by view id 80 and gives a limit of 80, so speed buttons carry their
        // speed as view id. The choice is also stored as LAST_SET_SPEED.
        assertEquals(80f, limitAfterClick(activity, 80), 0f);
        assertEquals(80, UserPreferences.getUserPreferences(host.app).getInt("LAST_SET_SPEED", -1));
        // After a fix of 52, the click on id 9999 is expected to take the limit from that fix
        // rather than from a fixed value.
        host.fix(52);
        assertEquals(52f, limitAfterClick(activity, 9999), 0f);
        assertEquals(100f, limitAfterClick(activity, R.id.btnClearSpeeds), 0f);
    }

    private void geofence(int limit) {
        host.send(new Intent("action.geofence.speed.limit").putExtra("extra.geofence.speed.limit", limit));
        host.advance(200);
    }

    @Test
    public void geofenceTurnsSignpostedOffAndBackOnEachTime() throws Exception {
        UserPreferences.getUserPreferences(host.app).edit().putInt("LAST_SET_SPEED", 80).apply();
        CheckBox automatic = manual(open(new Intent())).findViewById(R.id.speedOptionAuto);
        geofence(40);
        geofence(-1);
        // The first enter and leave run with signposted mode off. After the driver ticks it,
        // entering must untick it and leaving must tick it again.
        automatic.performClick();
        geofence(40);
        assertFalse(automatic.isChecked());
        geofence(-1);
        assertTrue(automatic.isChecked());
    }

    @Test
    public void predefinedSpeedsAndTheVehicleCap() throws Exception {
        new Utils(host.app).setConfig("speed.predefined", "60,70,80,90", "SPEEDASSIST");
        new Utils(host.app).setConfig("VehicleTypeSettings", "{\"id\": 3, \"speedLimit\": 80}", "COMMON");
        SpeedAssistActivity activity = manual(open(new Intent()));
        // With predefined speeds 60,70,80,90 and a vehicle limit of 80, the row reads 70, 80 and
        // 90. The 90, above the vehicle's 80, is shown disabled, and 60 does not appear.
        assertEquals("70 80 90(off) Set current speed", buttons(activity));
    }

    @Test
    public void settingsSaveCappedValues() throws Exception {
        settings.setInt("user.max.offset", 12, "SPEEDASSIST");
        settings.setInt("company.max.offset", 10, "SPEEDASSIST");
        settings.setInt("user.threshold", 90, "SPEEDASSIST");
        settings.setInt("company.max.threshold", 80, "SPEEDASSIST");
        open(new Intent()).findViewById(R.id.settingsBtn).performClick();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), intent.getComponent().getClassName());
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
        // The picker opens on the capped offset 10, not the stored 12.
        assertEquals(10, ((NumberPicker) screen.findViewById(R.id.numPick_offsetSpeed_warning)).getCurrent());
        screen.findViewById(R.id.speedassist_settings_btn_save).performClick();
        // Saving writes the capped values back: 12 becomes 10 and 90 becomes 80.
        assertEquals(10, settings.getInt("user.max.offset", "SPEEDASSIST"));
        assertEquals(80, settings.getInt("user.threshold", "SPEEDASSIST"));
        assertEquals("speedassist.driver.warning.update", shadowOf(host.app).getNextStartedService().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelAndBackStoreNothing() {
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        ((NumberPicker) screen.findViewById(R.id.numPick_idleTime)).setCurrent(60);
        screen.findViewById(R.id.speedassist_settings_btn_cancel).performClick();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // idle.time keeps its default 30, so neither cancel nor back saved the picker's 60.
        assertEquals(30, settings.getInt("idle.time", "SPEEDASSIST"));
        assertEquals(SpeedAssistActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bootInitialisesAndCloses() throws Exception {
        host.send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("init.only", false));
        // An intent with init.only makes the screen finish at once.
        assertTrue(open(intent).isFinishing());
    }

    @Test
    public void powerDisconnectClosesAfterTwoSeconds() throws Exception {
        SpeedAssistActivity kept = open(new Intent());
        // A reconnect 1000 ms after a disconnect cancels the pending close, so the screen is still
        // open 2000 ms later. A second disconnect left for the full 2000 ms closes it.
        host.power(false);
        host.advance(1000);
        host.power(true);
        host.advance(2000);
        assertFalse(kept.isFinishing());
        host.power(false);
        host.advance(2000);
        assertTrue(kept.isFinishing());
    }

    @Test
    public void disabledServiceShowsTheNoticeAndCloses() throws Exception {
        CommonDatabase.get(host.app).setServiceEnabled(Environment.PRODUCTION, "SPEEDASSIST", false);
        assertTrue(open(new Intent()).isFinishing());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(notification -> "SPEEDASSIST is disabled".equals(notification.extras.getString("android.title"))));
    }
}
