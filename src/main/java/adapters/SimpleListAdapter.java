/*
 * Shows Booth objects in rows from item_simple_row, each with a name, a booth number text and a
 * background colour. Callers fill the list returned by getItems. RecyclerView then creates holders
 * through onCreateViewHolder, which stores the parent's context weakly, and binds them through
 * bindItem. bindItem reads that context for every colour lookup, so it must run after a holder has
 * been created.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Booth;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter for Booth rows showing the name, booth number text and a background from the same
 * seven-colour cycle as the card lists. Rows have no click handling.
 */
public class SimpleListAdapter extends RecyclerView.Adapter {

    /**
     * Weak reference to the parent's context, refreshed per created holder.
     */
    private WeakReference context;
    /**
     * Never reassigned here; getItems hands out this same list.
     */
    private ArrayList items = new ArrayList() ;

    public SimpleListAdapter() {

    }

    @Override
    public int getItemCount() {
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SimpleHolder) holder, position);
    }

    /**
     * Returns the live list, so booths added through it are what the adapter shows.
     */
    public ArrayList getItems() {
        return items;
    }

    public void bindItem(final SimpleHolder holder, final int position) {
        if(items != null) {
            if (!items.isEmpty()) {
                // Here the row index is the position argument passed in by onBindViewHolder.
                Booth booth = (Booth) items.get(position);

                int color = ContextCompat.getColor((Context) context.get(), R.color.list_primary);
                // Position 8 gives 8 % 7 = 1 and row_color_2. Remainder 5 uses list_primary, the
                // same as the starting value.
                if (position % 7 == 0) {
                    color = ContextCompat.getColor((Context) context.get(), R.color.row_color_1);
                } else if (position % 7 == 1) {
                    color = ContextCompat.getColor((Context) context.get(), R.color.row_color_2);
                } else if (position % 7 == 2) {
                    color = ContextCompat.getColor((Context) context.get(), R.color.row_color_3);
                } else if (position % 7 == 3) {
                    color = ContextCompat.getColor((Context) context.get(), R.color.row_color_4);
                } else if (position % 7 == 4) {
                    color = ContextCompat.getColor((Context) context.get(), R.color.row_color_5);
                } else if (position % 7 == 5) {
                    color = ContextCompat.getColor((Context) context.get(), R.color.list_primary);
                } else if (position % 7 == 6) {
                    color = ContextCompat.getColor((Context) context.get(), R.color.row_color_6);
                }

                holder.root.setBackgroundColor(color);
                // The name and booth number text are shown as given, with no change of case.
                holder.title.setText(booth.getName());
                holder.subtitle.setText(booth.getBoothNumberText());
            }
        }
    }

    @Override
    public SimpleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = new WeakReference(parent.getContext());
        // attachToRoot false, since RecyclerView attaches the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_row, parent, false);
        return new SimpleHolder(view);
    }

    /**
     * The subtitle comes from item_description in this layout rather than item_subtitle.
     */
    class SimpleHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView title, subtitle;

        SimpleHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.item_title);
            subtitle = itemView.findViewById(R.id.item_description);
        }
    }
}
