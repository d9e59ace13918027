// Replacement for org.honorato.multistatetogglebutton.MultiStateToggleButton, written for this
// app: not the real library. A horizontal row of android.widget.ToggleButtons, one per element;
// exactly one is checked. The elements come from android:entries (a string array) in the layout or
// from setElements; the value is the index of the checked element.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MultiStateToggleButton extends ToggleButton {
    private final List<android.widget.ToggleButton> buttons = new ArrayList<>();

    public MultiStateToggleButton(Context context) {
        this(context, null);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        CharSequence[] entries = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
            try {
                entries = a.getTextArray(0);
            } finally {
                a.recycle();
            }
        }
        if (entries != null) {
            setElements(entries);
        }
    }

    /** Replaces the elements by one toggle button per text; nothing is selected afterwards. */
    public void setElements(CharSequence[] texts) {
        removeAllViews();
        buttons.clear();
        for (int i = 0; i < texts.length; i++) {
            final int index = i;
            android.widget.ToggleButton button = new android.widget.ToggleButton(getContext());
            button.setText(texts[i]);
            button.setTextOn(texts[i]);
            button.setTextOff(texts[i]);
            button.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(index);
                }
            });
            buttons.add(button);
            addView(button);
        }
        refreshChecked(-1);
    }

    /** Checks the element at {@code value} (none when out of range) and tells the listener. */
    @Override
    public void setValue(int value) {
        refreshChecked(value);
        super.setValue(value);
    }

    private void refreshChecked(int value) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == value);
        }
    }
}
