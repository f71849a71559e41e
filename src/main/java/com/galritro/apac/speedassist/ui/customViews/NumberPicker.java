/*
 * A horizontal "-", value, "+" widget that holds an integer clamped to [min, max]. Every change of
 * value, whether from a button, setRange or a caller, goes through setCurrent. setCurrent does the
 * clamping and refreshes the text, so the shown text always matches current.
 */
package com.galritro.apac.speedassist.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A value between a minimum and a maximum, moved by the increment with its "-" and "+" buttons.
 */
public class NumberPicker extends LinearLayout {

    private int min = 0;
    private int max = 100;
    private int increment = 1;
    private int current = 0;

    private final Button decrementButton;
    private final Button incrementButton;
    private final TextView valueText;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        decrementButton = new Button(context);
        decrementButton.setText("-");
        // The button passes the unclamped sum to setCurrent, which clamps it. Pressing "-" at min
        // leaves the value at min.
        decrementButton.setOnClickListener(v -> setCurrent(current - increment));
        valueText = new TextView(context);
        valueText.setMinEms(3);
        valueText.setGravity(Gravity.CENTER);
        incrementButton = new Button(context);
        incrementButton.setText("+");
        incrementButton.setOnClickListener(v -> setCurrent(current + increment));
        addView(decrementButton);
        addView(valueText);
        addView(incrementButton);
        // Runs once at construction so the text shows the initial 0 instead of staying empty.
        setCurrent(current);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        // Re-clamps the current value to the new bounds. For example, current 90 with setRange(0,
        // 50) becomes 50.
        setCurrent(current);
    }

    public void setIncrement(int increment) {
        // Only later button presses use the new step; the current value is not re-aligned to it.
        this.increment = increment;
    }

    public int getCurrent() {
        return current;
    }

    /** Sets the value, kept within the range. */
    public void setCurrent(int value) {
        // Caps at max first, then raises to min, so min wins when min > max. With min 10, max 5
        // and value 7: Math.min(5, 7) is 5, then Math.max(10, 5) gives 10.
        current = Math.max(min, Math.min(max, value));
        valueText.setText(String.valueOf(current));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // View.setEnabled does not pass down to child views, so both buttons are switched by hand.
        // The text view is left as it is.
        super.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
    }
}
