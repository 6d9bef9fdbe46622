/*
 * Stand-in for pickerview's PickerView (org.jaaksi:pickerview), which no registry serves: one wheel
 * of a picker.
 */
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.os.Build;
import android.widget.NumberPicker;

public class PickerView extends NumberPicker {
    public PickerView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /** The wheel's text colour; the chosen row and the others share it before API 29. */
    public void setColor(int centerColor, int outColor) {
        if (Build.VERSION.SDK_INT >= 29) setTextColor(centerColor);
    }
}
