/*
 * Forwards a click on a list row to the adapter's callback, passing the item stored at that row's
 * index in adapter.items.
 */
package billing;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final public class ItemClickListener implements View.OnClickListener
{
    public final ItemAdapter adapter;
    public final TextViewHolder holder;

    public ItemClickListener(ItemAdapter adapter, TextViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v)
    {
        BillingCallback callback = adapter.callback;
        List items = adapter.items;
        TextViewHolder holder = this.holder;
        RecyclerView rv = holder.r;
        // pos is -1 when the holder has no RecyclerView or its position is unknown; that click
        // is dropped.
        int pos = rv == null ? -1 : rv.F(holder);
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        // The index from rv.F is used directly in adapter.items, so that list must match what the
        // RecyclerView shows.
        Object item = items.get(pos);
        callback.onItemClicked(item);
    }
}
