/*
 * Binds a list of Promo objects to card rows from item_card_row, showing a cycled background
 * colour, the promo image or else its logo, a title and a subtitle. onCreateViewHolder weakly
 * captures the parent's context and loads the placeholder drawable that bindItem later reads, so
 * binding depends on a holder having been created first. bindItem resets the recycled views and
 * picks the colour from the row index modulo seven. It then starts the image load, fills in the
 * text, and measures the row so the image and colour bar take its height. Clicks go out as row
 * indices through the optional FeedClickListener.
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
import app.model.Promo;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedListAdapter extends RecyclerView.Adapter {

    /**
     * Context of the parent RecyclerView, held weakly and replaced on each onCreateViewHolder
     * call; every colour lookup and image load in bindItem dereferences it.
     */
    private WeakReference context;
    /**
     * The caller's own list of Promo items, kept by reference; null is allowed and counts as zero
     * rows.
     */
    private ArrayList items;
    private FeedClickListener clickListener;
    /**
     * Placeholder passed to every image load, reloaded whenever a holder is created.
     */
    private Drawable placeholder;

    public interface FeedClickListener {
        void onItemClick(int position);
    }

    /**
     * No copy is made, so later edits the caller makes to the list change what the adapter shows
     * once RecyclerView rebinds.
     */
    public FeedListAdapter(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of failing.
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FeedHolder) holder, position);
    }

    /**
     * Rewrites the colour, image, progress, text and click handler on every call, since a holder
     * may arrive still showing another promo. The i argument goes unused.
     */
    public void bindItem(final FeedHolder holder, final int i) {
        if(items != null) {
            if (items.size() > 0) {
                // The row index comes from holder.getAdapterPosition(), not from i; it drives the colour, the item
                // lookup and the click.
                final int position = holder.getAdapterPosition();
                Promo item = (Promo) items.get(position);

                // row background and image placeholder color
                int color = ContextCompat.getColor((Context) context.get(), R.color.list_primary);
                // Row index modulo seven picks the colour: position 16 gives 16 % 7 = 2 and
                // row_color_3. Remainder 5 gives list_primary, the same as the starting value.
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
                // Row and colour bar share one colour, so the bar reads as part of the row.
                holder.root.setBackgroundColor(color);
                holder.colorBar.setBackgroundColor(color);

                // reset image and progress, since views are recycled
                holder.image.setImageDrawable(null);
                holder.progress.setVisibility(View.GONE);

                // images / placeholder color if no image
                // image url rather than logo url
                if(item.getImage() != null && !item.getImage().equals("")) {
                    // The image URL is tried first and the logo only as a fallback, with an empty
                    // string treated the same as null. A promo with neither keeps the cleared
                    // image view and the hidden progress bar. The progress bar is made visible
                    // before the load and handed to the loader with the image view.
                    holder.progress.setVisibility(View.VISIBLE);
                    new GlideImageLoader().loadImageAsBitmap((Context) context.get(), item.getImage(), holder.image, holder.progress, placeholder);

                } else if(item.getLogo() != null && !item.getLogo().equals("")) { // logo url if no image url
                    // Reached only when the image URL is null or empty.
                    holder.progress.setVisibility(View.VISIBLE);
                    new GlideImageLoader().loadImageAsBitmap((Context) context.get(), item.getLogo(), holder.image, holder.progress, placeholder);

                }

                // phone details row
                holder.detailContainer.setVisibility(View.GONE);
                // image text
                holder.title.setText(item.getName().toUpperCase());
                // The description is shown as given and the title upper-cased. Both are set before
                // the measure below, so the height fits the current text.
                holder.subtitle.setText(item.getDescription());

                // card click
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(clickListener != null) {
                            // Optional listener; the index sent is the one read at bind time.
                            clickListener.onItemClick(position);
                        }
                    }
                });

                // ajust height of image and colorbar
                // unconstrained measure specs for width and height
                int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // UNSPECIFIED specs with size 0 let the root report the height its content needs,
                // unconstrained by the parent.
                int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                // The detail row is already hidden and the text set, so the measured height
                // reflects only this promo's content.
                View v = holder.root;
                // we (re)measure it, without this line it always returns 0
                v.measure(width, height);

                // height of this container
                int cheight = v.getMeasuredHeight();
                // here we set the new hight to our view
                holder.image.getLayoutParams().height = cheight;
                // requestLayout is needed for the changed layout params to take effect; the colour
                // bar below gets the same height the same way.
                holder.image.requestLayout();
                // here we set the new hight to our view
                holder.colorBar.getLayoutParams().height = cheight;
                holder.colorBar.requestLayout();
            }
        }
    }

    @Override
    public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed for each new holder; bindItem dereferences it for colours and image loads.
        context = new WeakReference(parent.getContext());
        // attachToRoot is false since RecyclerView adds the row to the list itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_row, parent, false);

        // placeholder image
        placeholder = ContextCompat.getDrawable(parent.getContext(), R.drawable.image_placeholder);

        // The holder is returned without binding; onBindViewHolder fills it later.
        return new FeedHolder(view);
    }

    public void setOnItemClickListener(FeedClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Looks up the row's views once per inflated layout for reuse across binds.
     */
    class FeedHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView image;
        private ProgressBar progress;
        private LinearLayout colorBar, detailContainer;
        private TextView title, subtitle;

        FeedHolder(View itemView) {
            super(itemView);
            root = itemView;

            // get view objects
            image = itemView.findViewById(R.id.item_image);
            progress = itemView.findViewById(R.id.item_progress);
            colorBar = itemView.findViewById(R.id.item_color_bar);
            title = itemView.findViewById(R.id.item_title);
            subtitle = itemView.findViewById(R.id.item_subtitle);
            detailContainer = itemView.findViewById(R.id.item_details);
        }
    }
}
