/*
 * Shows a list of Tour objects as coloured card rows, each with its first image, its upper-cased
 * name and its description. RecyclerView calls onCreateViewHolder before any bind, and that call
 * stores the parent's context and a placeholder drawable in fields that bindItem then reads. The
 * adapter keeps the list it was given and reads it again on every count and bind. A row click is
 * passed to the listener set through setOnImageClickListener, as the row's position.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.location.GlideImageLoader;
import app.model.Tour;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageListAdapter extends RecyclerView.Adapter{

    /**
     * The list passed to the constructor, used as it is. Every element is cast to Tour when bound,
     * and a null list gives a count of zero.
     */
    private ArrayList items;
    private OnImageClickListener listener;
    private Drawable placeholder;
    /**
     * Set in onCreateViewHolder from the parent's context. Binding reads it for colours and image
     * loading.
     */
    private WeakReference<Context> contextRef;

    public ImageListAdapter(ArrayList items) {

        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((ImageViewHolder) holder, position);
    }

    /**
     * Binds the Tour at the holder's adapter position rather than the position argument. Its
     * background comes from a seven-step colour cycle.
     */
    public void bindItem(final ImageViewHolder holder, final int position) {

        if(items == null || items.size() <= 0) {

           return;
        }

        // Captured once per bind. The click listener below reports this captured value.
        final int localPosition = holder.getAdapterPosition();

        Tour item = (Tour) items.get(localPosition);

        int backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.list_primary);

        // The colour repeats every seven rows. Indexes 0 to 4 use row_color_1 to row_color_5, 5
        // uses list_primary and 6 uses row_color_6. For example, row 9 gives 9 % 7 = 2, so
        // row_color_3.
        if(localPosition % 7 == 0) {

            backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_1);
        } else if(localPosition % 7 == 1) {

            backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_2);
        } else if(localPosition % 7 == 2) {

            backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_3);
        } else if(localPosition % 7 == 3) {

            backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_4);
        } else if(localPosition % 7 == 4) {

            backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_5);
        } else if(localPosition % 7 == 5) {

            backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.list_primary);
        } else if(localPosition % 7 == 6) {

            backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_6);
        }

        // Root and colour bar get the same colour, so the row shows one solid background.
        holder.rootView.setBackgroundColor(backgroundColor);
        holder.containerLayout.setBackgroundColor(backgroundColor);

        // Holders are recycled, so the old image and spinner are cleared first. Only the first
        // image URL is loaded. With no URLs, the image stays empty.
        holder.imageView.setImageDrawable(null);
        holder.progressBar.setVisibility(View.GONE);
        if (item.getImageUrls() != null && item.getImageUrls().size() > 0) {

            holder.progressBar.setVisibility(View.VISIBLE);
            new GlideImageLoader().loadImageAsBitmap(contextRef.get(), item.getImageUrls().get(0), holder.imageView,
                    holder.progressBar, placeholder);
        }

        // The details area of the shared layout is always hidden in this list.
        holder.detailContainer.setVisibility(View.GONE);

        holder.titleView.setText(item.getName().toUpperCase());
        holder.subtitleView.setText(item.getDescription());

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listener != null) {

                    listener.onImageClick(localPosition);
                }
            }
        });

        // Set image view height same as that of root view
        View rootView = holder.rootView;
        // Measuring with UNSPECIFIED in both directions gives the row its natural content height.
        // That height is then copied to the image and the colour bar so both fill the row.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        holder.imageView.getLayoutParams().height = rootView.getMeasuredHeight();
        holder.imageView.requestLayout();

        holder.containerLayout.getLayoutParams().height = rootView.getMeasuredHeight();
        holder.containerLayout.requestLayout();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Replaced with every new holder. The WeakReference keeps the adapter from holding the
        // context alive.
        contextRef = new WeakReference(parent.getContext());

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_row, parent, false);
        // Loaded again for each created holder and shared by every bind as the image shown while
        // loading.
        placeholder = ContextCompat.getDrawable(parent.getContext(), R.drawable.image_placeholder);
        return new ImageViewHolder(view);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {

        this.listener = listener;
    }

    /**
     * Caches the card row's child views, found once by id, so binding does not search the layout
     * again.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private LinearLayout containerLayout;
        private ImageView imageView;
        private ProgressBar progressBar;
        private TextView titleView;
        private TextView subtitleView;
        private LinearLayout detailContainer;

        ImageViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            imageView = itemView.findViewById(R.id.item_image);
            progressBar = itemView.findViewById(R.id.item_progress);
            containerLayout = itemView.findViewById(R.id.item_color_bar);
            titleView = itemView.findViewById(R.id.item_title);
            subtitleView = itemView.findViewById(R.id.item_subtitle);
            detailContainer = itemView.findViewById(R.id.item_details);
        }
    }

    /**
     * Receives the adapter position captured when the row was last bound.
     */
    public interface OnImageClickListener {

        void onImageClick(int position);
    }
}
