/*
 * Checks the settings layer the speed-assist code reads: integer reads with defaults, storage per
 * environment, change listeners registered through SettingsChangeHandler, the JSON round trip of
 * VehicleType and the service-enabled observer. host.idle runs the posted work before listeners or
 * observers are checked.
 */
package com.galritro.apac.speedassist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.settings.SettingsChangeHandler;
import com.galritro.apac.speedassist.model.Environment;
import com.galritro.apac.speedassist.model.VehicleType;
import com.galritro.apac.speedassist.service.SpeedAssistService;
import com.galritro.apac.speedassist.ui.UserSettingsActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Host host = new Host();
    private final Settings settings = new Settings(host.app);

    @Test
    public void intsReadTheStoreWithDefaults() {
        assertEquals(30, settings.getInt("idle.time", "SPEEDASSIST"));
        settings.setInt("idle.time", 45, "SPEEDASSIST");
        assertEquals(45, settings.getInt("idle.time", "SPEEDASSIST"));
        new Utils(host.app).setConfig("idle.time", "soon", "SPEEDASSIST");
        // A stored value that is not a number makes getInt throw NumberFormatException instead of
        // falling back to the default 30.
        assertThrows(NumberFormatException.class, () -> settings.getInt("idle.time", "SPEEDASSIST"));
    }

    @Test
    public void anotherEnvironmentSeesItsOwnValues() {
        settings.setInt("idle.time", 45, "SPEEDASSIST");
        // Switching the environment to TEST through a COMMON config row hides the 45 written
        // before, so the read falls back to 30.
        CommonDatabase.get(host.app).configDao().insertConfig(new Config(Environment.ALL, "COMMON", "environment", "TEST"));
        assertEquals(30, settings.getInt("idle.time", "SPEEDASSIST"));
    }

    @Test
    public void listenersHearTheirOwnKey() throws Exception {
        host.app.startService(new android.content.Intent(host.app, SpeedAssistService.class));
        host.runServices();
        SpeedAssistService context = host.service(SpeedAssistService.class);
        List<String> heard = new ArrayList<>();
        SettingsChangeHandler.registerBooleanChangeListener("never_start", context, (oldValue, newValue) -> heard.add(oldValue + "->" + newValue), "SPEEDASSIST");
        SettingsChangeHandler.registerBooleanChangeListener("alert.gps", context, (oldValue, newValue) -> heard.add("alert.gps"), "SPEEDASSIST");
        settings.setBoolean("never_start", true, "SPEEDASSIST");
        host.idle();
        // Only the never_start listener fires, and its old value is false, so a write to one key
        // leaves listeners on other keys silent.
        assertEquals(List.of("false->true"), heard);
    }

    @Test
    public void vehicleTypeKeepsItsAxleGroupWeightsThroughJson() throws Exception {
        VehicleType truck = new VehicleType(3, 0, "Truck", "Semi", "S", new int[] {2, 3}, 80, 40f, new float[] {7.5f, 18f});
        // The weights come back from the JSON constructor as a boxed Float[] equal to the float[]
        // passed in.
        assertArrayEquals(new Float[] {7.5f, 18f}, new VehicleType(truck.toJSON()).getAxleGroupWeights());
    }

    @Test
    public void disabledServiceRunsTheDisabledAction() {
        UserSettingsActivity owner = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        List<String> actions = new ArrayList<>();
        // The Kotlin callback must return Unit.INSTANCE. It stays silent while the service is
        // enabled and runs once after the service is disabled and posted work has run.
        settings.observeIsServiceEnabled(owner, "SPEEDASSIST", () -> {
            actions.add("disabled");
            return Unit.INSTANCE;
        });
        assertEquals(List.of(), actions);
        CommonDatabase.get(host.app).setServiceEnabled(Environment.PRODUCTION, "SPEEDASSIST", false);
        host.idle();
        assertEquals(List.of("disabled"), actions);
    }
}
