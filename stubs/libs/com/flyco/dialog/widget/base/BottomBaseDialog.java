/*
 * Stand-in for FlycoDialog's BottomBaseDialog (com.flyco.dialog:FlycoDialog_Lib), which no registry
 * serves: a BaseDialog anchored to the bottom of the screen at full width. It shows and dismisses
 * at once, without the library's slide animation.
 */
package com.flyco.dialog.widget.base;

import android.content.Context;
import android.view.Gravity;

public abstract class BottomBaseDialog<T extends BottomBaseDialog<T>> extends BaseDialog<T> {

    public BottomBaseDialog(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setGravity(Gravity.BOTTOM);
    }
}
