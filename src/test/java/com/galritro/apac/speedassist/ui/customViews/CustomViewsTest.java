/*
 * Exercises the NumberPicker and RadioButtonGroup custom views directly on the application
 * context, with no screen, checking range clamping, steps by the increment, enabling and single
 * selection.
 */
package com.galritro.apac.speedassist.ui.customViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numberPickerStaysInRangeAndMovesByTheIncrement() {
        NumberPicker picker = new NumberPicker(context, null);
        picker.setRange(5, 300);
        picker.setIncrement(5);
        // Values outside the range are clamped: 2 becomes 5, and 298 plus the increment 5 stops at
        // 300. Child 2 raises the value and child 0 lowers it.
        picker.setCurrent(2);
        assertEquals(5, picker.getCurrent());
        picker.getChildAt(2).performClick();
        assertEquals(10, picker.getCurrent());
        picker.setCurrent(298);
        picker.getChildAt(2).performClick();
        assertEquals(300, picker.getCurrent());
        picker.getChildAt(0).performClick();
        assertEquals(295, picker.getCurrent());
        // Narrowing the range to 0..80 pulls the current 295 down to 80.
        picker.setRange(0, 80);
        assertEquals(80, picker.getCurrent());
        // Disabling the picker also disables its child buttons.
        picker.setEnabled(false);
        assertFalse(picker.getChildAt(0).isEnabled());
    }

    @Test
    public void radioButtonGroupKeepsOneSelection() {
        List<String> selections = new ArrayList<>();
        // The listener gets a null button when nothing is selected, which is recorded as "none".
        RadioButtonGroup group = new RadioButtonGroup((button, index) -> selections.add(button == null ? "none" : String.valueOf(button.getValue())));
        CustomRadioButton sixty = group.addButton(context, 60, 60);
        CustomRadioButton seventy = group.addButton(context, 70, 70);
        group.checkButtonWithId(60);
        seventy.performClick();
        assertFalse(sixty.isChecked());
        assertTrue(seventy.isChecked());
        assertEquals(seventy, group.getCheckedButton());
        group.check(0);
        seventy.performClick();
        assertFalse(sixty.isChecked());
        // check(5), past the two buttons, leaves seventy checked, and getButton(2) gives null.
        group.check(5);
        assertTrue(seventy.isChecked());
        assertNull(group.getButton(2));
        group.clearCheck();
        assertFalse(seventy.isChecked());
        // Only the two clicks and clearCheck reach the listener; checkButtonWithId and check add
        // nothing to the list.
        assertEquals(List.of("70", "70", "none"), selections);
    }
}
