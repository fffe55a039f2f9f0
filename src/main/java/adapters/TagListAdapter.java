/*
 * Shows Category objects as tag rows from item_tag_row with the category name and its count.
 * Callers fill the list returned by getItems, and each bound row reports the holder's current
 * adapter position to the optional ClickListener when tapped.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melleza.widgets.CustomTextView;

import app.model.Category;

import com.melleza.R;

import java.util.ArrayList;

public class TagListAdapter extends RecyclerView.Adapter {

    /**
     * Created once and never reassigned here, so getItemCount reads its size without a null check.
     */
    private ArrayList items = new ArrayList() ;
    private ClickListener listener;

    public interface ClickListener {
        void onItemClick(int position);
    }

    public TagListAdapter() {

    }

    public void setOnItemClickListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TagHolder) holder, position);
    }

    /**
     * Returns the live list rather than a copy.
     */
    public ArrayList getItems() {
        return this.items;
    }

    public void bindItem(final TagHolder holder, final int position) {
        if(items != null) {
            if (items.size() > 0) {
                final Category category = (Category) items.get(position);

                holder.title.setText(category.getName());
                // The count is shown as text through String.valueOf, so a count of 12 reads "12".
                holder.subtitle.setText(String.valueOf(category.getCount()));

                // each item click
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null) {
                            // holder.getAdapterPosition() is read when the click happens, not when the row was
                            // bound.
                            listener.onItemClick(holder.getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No context is kept, since binding only sets text and a click handler.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_row, parent, false);
        return new TagHolder(view);
    }

    /**
     * The subtitle view holds the count, looked up from item_count.
     */
    class TagHolder extends RecyclerView.ViewHolder {
        private View root;
        private CustomTextView title, subtitle;

        TagHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.item_name);
            subtitle = itemView.findViewById(R.id.item_count);
        }
    }
}
