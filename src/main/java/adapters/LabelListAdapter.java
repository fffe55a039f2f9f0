/*
 * Shows Category names as labels from item_label, with each label's width fixed when its holder is
 * created, based on how many categories the list holds at that moment. Callers fill the list
 * returned by getItems. bindItem writes the upper-cased name and a click handler that reports the
 * current adapter position to the optional LabelClickListener. The holder constructor reads the
 * context that onCreateViewHolder stores just before creating it.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.melleza.core.AppContext;
import com.melleza.widgets.CustomTextView;

import app.model.Category;
import app.base.AppUtils;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LabelListAdapter extends RecyclerView.Adapter {

    private ArrayList items = new ArrayList() ;
    private LabelClickListener listener;
    private WeakReference context;

    public interface LabelClickListener {
        void onItemClick(int position);
    }

    public LabelListAdapter() {

    }

    public void setOnItemClickListener(LabelClickListener listener) {
        this.listener = listener;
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
        bindItem((LabelHolder) holder, position);
    }

    /**
     * Sets only the title text and the click handler; the width stays as the constructor set it.
     */
    public void bindItem(final LabelHolder holder, final int position) {
        if(items != null) {
            if (!items.isEmpty()) {
                final Category category = (Category) items.get(position);

                holder.title.setText(category.getName().toUpperCase());

                // each item click
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null) {
                            // The position is read at click time rather than at bind.
                            listener.onItemClick(holder.getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    @Override
    public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Must be set before new LabelHolder below, because the holder constructor dereferences it
        // to convert dp to px.
        context = new WeakReference(parent.getContext());
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
        return new LabelHolder(view);
    }

    public ArrayList getItems() {
        return items;
    }

    class LabelHolder extends RecyclerView.ViewHolder {
        private View root;
        private CustomTextView title;

        LabelHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.item_name);

            // toggle width of label
            int width;
            // The width is decided once per holder from the item count at that time, and a holder
            // keeps it when recycled for later binds.
            if(items.size() <= 3) {
                // Three across. If AppContext.screenWidth were 1080 and 8dp gave 24px, the width is
                // (1080 - 48) / 3 = 344.
                width = (AppContext.screenWidth - (int) AppUtils.dpToPx(((Context) context.get()).getResources(), 8.0F) * 2)/3;
            } else {
                // With more than three items, integer maths gives three tenths of the remaining
                // width: for 1080 and 24px, (1080 - 72) / 10 * 3 = 100 * 3 = 300.
                width = (AppContext.screenWidth - (int) AppUtils.dpToPx(((Context) context.get()).getResources(), 8.0F) * 3) / 10 * 3 ;
            }

            // The cast relies on the title's layout params being FrameLayout params, as given by
            // its parent in item_label.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) title.getLayoutParams() ;
            layoutParams.width = width;
            title.setLayoutParams(layoutParams);
        }
    }
}
