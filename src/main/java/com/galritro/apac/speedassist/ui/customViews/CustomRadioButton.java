/*
 * A radio button that carries an arbitrary value object and uses the caller's index as its view
 * id.
 */
package com.galritro.apac.speedassist.ui.customViews;

import android.content.Context;

import androidx.appcompat.widget.AppCompatRadioButton;

public class CustomRadioButton extends AppCompatRadioButton {

    private Object value;

    public CustomRadioButton(Context context, int index, Object value) {
        super(context);
        this.setId(index);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
