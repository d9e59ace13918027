package billing;

import android.widget.TextView;

import n1.U_2;

/**
 * The whole item view is the TextView. The same view is passed to U_2 and kept in textView.
 */
public final class TextViewHolder extends U_2
{
    public final TextView textView;

    public TextViewHolder(TextView textView)
    {
        super(textView);
        this.textView = textView;
    }
}
