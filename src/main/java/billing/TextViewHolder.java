package billing;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The whole item view is the TextView. The same view is passed to RecyclerView.ViewHolder and kept in textView.
 */
public final class TextViewHolder extends RecyclerView.ViewHolder
{
    public final TextView textView;

    public TextViewHolder(TextView textView)
    {
        super(textView);
        this.textView = textView;
    }
}
