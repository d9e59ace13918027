/*
 * Contract for a dialog that can be shown, dismissed and checked for visibility.
 */
package dialog;

import l.Y_2;

public interface DialogController {
    boolean isShowing();

    void show();

    void dismiss();

    Y_2 getBinding();
}
