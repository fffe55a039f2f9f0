/*
 * Lists SubCategoryItem entries as rows of a name and a count. It reads from a list the adapter
 * creates itself and exposes through getItems. A row click reports the holder's current adapter
 * position to the listener.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.SubCategoryItem;

import com.melleza.widgets.CustomTextView;

import com.melleza.R;

import java.util.ArrayList;

public class SubCategoryListAdapter extends RecyclerView.Adapter{

    private OnItemClickListener listener;
    private ArrayList items;

    public SubCategoryListAdapter() {
        // Created once and never replaced. Callers fill it through getItems, and a change shows
        // after RecyclerView is notified.
        items = new ArrayList();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((TextViewHolder) holder, position);
    }

    public ArrayList getItems() {
        return items;
    }

    public void bindItem(final TextViewHolder holder, final int position) {
        if(items == null || items.size() <= 0) {
            return;
        }

        // Uses the position argument, unlike the click handler, which asks the holder at click
        // time.
        SubCategoryItem item = (SubCategoryItem) items.get(position);

        holder.titleView.setText(item.getName());
        // If the count were passed as an int, setText would treat it as a string resource id.
        // String.valueOf passes it as text instead.
        holder.valueView.setText(String.valueOf(item.getCount()));

        // Set click listener.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Read at click time, so the reported position stays correct after rows move.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_row, parent, false);
        return new TextViewHolder(view);
    }

    class TextViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private CustomTextView titleView;
        private CustomTextView valueView;

        TextViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            titleView = itemView.findViewById(R.id.item_name);
            valueView = itemView.findViewById(R.id.item_count);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(int position);
    }
}
