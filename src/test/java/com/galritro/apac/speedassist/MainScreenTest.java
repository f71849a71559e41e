package com.galritro.apac.speedassist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.galritro.apac.speedassist.service.SpeedAssistService;
import com.galritro.apac.speedassist.ui.SpeedAssistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void manualLimit() throws Exception {
        Host host = new Host();
        ActivityController<SpeedAssistActivity> controller = Robolectric.buildActivity(SpeedAssistActivity.class).setup();
        host.runServices();
        SpeedAssistActivity activity = controller.get();
        LinearLayout left = activity.findViewById(R.id.btnLeftLayout);
        LinearLayout right = activity.findViewById(R.id.btnRightLayout);
        StringBuilder labels = new StringBuilder();
        for (LinearLayout layout : new LinearLayout[] {left, right})
            for (int i = 0; i < layout.getChildCount(); i++) labels.append(((TextView) layout.getChildAt(i)).getText()).append(',');
        assertEquals("60,70,80,90,100,Set current speed,", labels.toString());
        activity.findViewById(80).performClick();
        host.advance(200);
        assertEquals(80f, SpeedAssistService.userSpeedController.getSpeedLimit(), 0f);
    }
}
