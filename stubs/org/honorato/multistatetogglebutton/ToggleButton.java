// Replacement for the base class of org.honorato.multistatetogglebutton (MultiStateToggleButton),
// written for this app: not the real library. It holds the selected value and tells the
// value-changed listener about each change.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ToggleButton extends LinearLayout {

    /** Told the new value (the index of the selected element) after each setValue or tap. */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private OnValueChangedListener listener;
    private int value = -1;

    protected ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }
}
