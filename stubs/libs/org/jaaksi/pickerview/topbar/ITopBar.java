/*
 * Stand-in for pickerview's ITopBar (not served): the bar above the wheels, with cancel and confirm.
 */
package org.jaaksi.pickerview.topbar;

import android.view.View;

public interface ITopBar {
    View getTopBarView();

    View getBtnCancel();

    View getBtnConfirm();
}
