/*
 * Makes a set of CustomRadioButton views act as one single-choice group without a layout container
 * of its own. addButton creates each button and registers the group as its click listener, so
 * every click reaches onClick. onClick unchecks the prior choice, reports the click to the
 * listener and records the new choice. currentSelection is the state that onClick,
 * checkButtonWithId, check and clearCheck all read and replace. Some methods find buttons by view
 * id, and check and getButton find them by list position.
 */
package com.galritro.apac.speedassist.ui.customViews;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.galritro.apac.speedassist.R;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonGroup implements View.OnClickListener {

    private static String LOG_TAG = "RadioButtonGroup";

    /**
     * Called on each click of a member button with that button and its view id, and with null and
     * -1 after clearCheck.
     */
    public interface SelectionChangedListener {
        void onSelectionChanged(CustomRadioButton button, int index);
    }

    /**
     * Kept in insertion order, and that order is the position that check and getButton index into.
     */
    ArrayList<CustomRadioButton> buttons;
    SelectionChangedListener listener;
    /**
     * Lets the next selection uncheck the previous one; null until a selection is made and again
     * after clearCheck.
     */
    CustomRadioButton currentSelection = null;

    public RadioButtonGroup(SelectionChangedListener listener) {
        this.listener = listener;
        buttons = new ArrayList<>();
    }

    /**
     * The button is not attached to any parent here, so the caller must place the returned view in
     * a layout. The index becomes the view id, so with duplicate indexes the id lookups below
     * return the first match.
     */
    public CustomRadioButton addButton(Context context, int index, Object value) {
        CustomRadioButton button = new CustomRadioButton(context, index, value);
        buttons.add(button);
        button.setOnClickListener(this);
        return button;
    }

    public boolean hasViewWithId(int id) {
        boolean hasView = false;

        // Checks if buttons contains a button with the given id
        for (CustomRadioButton button : buttons) {
            if (button.getId() == id) {
                hasView = true;
                break;
            }
        }

        return hasView;
    }

    public CustomRadioButton getButtonWithId(int id) {
        CustomRadioButton returnBtn = null;

        //Fetches a button with the given id
        for (CustomRadioButton button : buttons) {
            if (button.getId() == id) {
                returnBtn = button;
                break;
            }
        }

        return returnBtn;
    }

    /**
     * Unchecks the previous choice first, then checks every button whose id matches; with
     * duplicate ids all of them end up checked and the last one becomes currentSelection. The
     * listener is not notified.
     */
    public void checkButtonWithId(int id) {
        if (currentSelection != null) currentSelection.setChecked(false);
        for (CustomRadioButton button : buttons) {
            if (button.getId() == id) {
                button.setChecked(true);
                currentSelection = button;
            }
        }
    }

    public void setVisibility(int visibility) {
        for (CustomRadioButton button : buttons) {
            button.setVisibility(visibility);
        }
    }

    /**
     * Returns the backing list itself, so changes made through it change the group.
     */
    public List<CustomRadioButton> getChildren() {
        return buttons;
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        Log.d(LOG_TAG, "Button clicked id: " + buttonId);

        CustomRadioButton currentButton = (CustomRadioButton) v;

        // Clicking the button that is already selected skips this uncheck, so it stays checked,
        // but the listener is still called.
        if (currentSelection != null && currentSelection.getId() != buttonId) {
            // Uncheck previous selection and Set Unchecked Style
            currentSelection.setChecked(false);
            currentSelection.setTextAppearance(v.getContext(), R.style.speedOptionTextStyle);
        }
        if (currentButton != null) {
            listener.onSelectionChanged(currentButton, buttonId);
        }

        currentSelection = currentButton;
    }

    public void check(int id) {
        // With three buttons, an id of 3 or more is logged and ignored, leaving the current
        // selection as it was.
        if (id > buttons.size()-1) {
            Log.d(LOG_TAG, "RadioGroup check : invalid index("+id+"): total childs: " + buttons.size());
            return;
        }
        // Selects by list position, not view id; the two agree only when each button was added
        // with its position as index. The listener is not notified.
        for (int i = 0; i < buttons.size(); i++) {
            CustomRadioButton button = buttons.get(i);
            if (i == id) {
                button.setChecked(true);
                currentSelection = button;
            } else {
                button.setChecked(false);
            }
        }
    }

    public void clearCheck() {
        // Resets all elements to Unchecked Style
        for (CustomRadioButton button : buttons) {
            button.setChecked(false);
            button.setTextColor(button.getResources().getColor(R.color.speedOptionText));
        }
        currentSelection = null;
        Log.d(LOG_TAG, "Slection cleared.");
        // The null button and -1 let the listener tell a cleared group apart from a real
        // selection.
        listener.onSelectionChanged(null, -1);
    }

    public int getSize () {
        return buttons.size();
    }

    public CustomRadioButton getButton(int index) {
        // Both negative and too-large positions return null instead of letting ArrayList.get
        // throw.
        if (index < 0 || index > buttons.size()-1) {
            Log.d(LOG_TAG, "RadioGroup check : invalid index("+index+"): total childs:" + buttons.size());
            return null;
        }
        return buttons.get(index);
    }

    public CustomRadioButton getCheckedButton() {
        return currentSelection;
    }
}
