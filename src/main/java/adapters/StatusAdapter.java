/*
 * Shows a fixed legend of four rows, each pairing a label string with an icon drawable, in the
 * order available, active, my location, inactive. onCreateViewHolder stores the parent's context,
 * which bindStatusItem then reads for resources. A row click reports the row's position to the
 * listener.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melleza.R;

import java.lang.ref.WeakReference;

public class StatusAdapter extends RecyclerView.Adapter{

    private WeakReference<Context> contextRef;
    private OnStatusClickListener listener;

    @Override
    public int getItemCount() {
        // Always four rows, one for each case of the switch below. No data list backs this
        // adapter.
        return 4;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindStatusItem((StatusViewHolder) holder, position);
    }

    public void bindStatusItem(final StatusViewHolder holder, final int position) {

        Resources resources = contextRef.get().getResources();

        // Chooses the row by the holder's adapter position. A position outside 0 to 3 matches no
        // case and leaves the row's label and icon as they were.
        switch(holder.getAdapterPosition()) {
            case 0:
                holder.labelView.setText(resources.getString(R.string.legend_available));
                holder.iconView.setImageResource(R.drawable.legend_available);
                break;
            case 1:
                holder.labelView.setText(resources.getString(R.string.legend_active));
                holder.iconView.setImageResource(R.drawable.legend_active);
                break;
            case 2:
                holder.labelView.setText(resources.getString(R.string.legend_my_location));
                holder.iconView.setImageResource(R.drawable.legend_my_location);
                break;
            case 3:
                holder.labelView.setText(resources.getString(R.string.legend_inactive));
                holder.iconView.setImageResource(R.drawable.legend_inactive);
                break;
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listener != null) {

                    // Read at click time, so the reported position reflects the holder's current
                    // place in the list.
                    listener.onStatusClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Replaced with each new holder. RecyclerView creates a holder before binding it, so
        // bindStatusItem finds this set.
        contextRef = new WeakReference(parent.getContext());

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status_row, parent, false);
        return new StatusViewHolder(view);
    }

    public void setOnStatusClickListener(OnStatusClickListener listener) {

        this.listener = listener;
    }

    public interface OnStatusClickListener {

        void onStatusClick(int position);
    }

    /**
     * Caches the row's icon and label views, found once by id.
     */
    public class StatusViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView iconView;
        private TextView labelView;

        public StatusViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            iconView = itemView.findViewById(R.id.status_icon);
            labelView = itemView.findViewById(R.id.status_label);
        }
    }
}
