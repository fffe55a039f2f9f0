/*
 * Binds Property objects to card rows from item_card_row, each with a background and colour bar,
 * an image or logo, an upper-cased name and a description. The adapter owns the list, which starts
 * empty and is filled through getItems. onCreateViewHolder stores the parent's context weakly and
 * loads the placeholder, and bindItem reads both, so holders must be created before binding. The
 * colour comes from the row index modulo seven unless the property carries its own colour string.
 * The image load starts next, then the text is set, and finally the row is measured so the image
 * and bar match its height; clicks report the bound index to the optional MediaClickListener.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melleza.widgets.CustomTextView;

import app.location.GlideImageLoader;
import app.model.Property;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaListAdapter extends RecyclerView.Adapter {

    /**
     * Parent context held weakly, refreshed per created holder and dereferenced for every colour
     * and image load.
     */
    private WeakReference context;
    /**
     * Never reassigned here; getItems shares this same list with callers.
     */
    private ArrayList items = new ArrayList() ;
    private MediaClickListener listener;
    /**
     * Placeholder for image loads, reloaded on each holder creation.
     */
    private Drawable placeholder;

    public interface MediaClickListener {
        void onItemClick(int position);
    }

    public MediaListAdapter() {

    }

    public void setOnItemClickListener(MediaClickListener listener) {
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
        bindItem((MediaHolder) holder, position);
    }

    /**
     * Returns the live list, not a copy; callers add properties through it.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Rewrites every part of the row, since a recycled holder may still show another property. The
     * i argument is unused.
     */
    public void bindItem(final MediaHolder holder, final int i) {
        if(items != null) {
            if (!items.isEmpty()) {
                // The row index comes from holder.getAdapterPosition(), not from i; it drives the colour, the item
                // lookup and the click.
                final int position = holder.getAdapterPosition();
                final Property item = (Property) items.get(position);

                // row background and image placeholder color
                int color = ContextCompat.getColor((Context) context.get(), R.color.list_primary);
                // Seven-step cycle: position 20 gives 20 % 7 = 6 and row_color_6. Remainder 5
                // stays on list_primary, the starting value.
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
                // The cycled colour is applied first, so it remains when the property has no
                // colour or its string fails to parse.
                holder.root.setBackgroundColor(color);
                holder.colorBar.setBackgroundColor(color);

                // if has color defined
                if (item.getColor() != null && !item.getColor().equals("")) {
                    // Any '#' is stripped and one is prefixed, so "FF8800" and "#FF8800" both
                    // parse as "#FF8800". Text Color.parseColor cannot parse (such as "F80")
                    // keeps the cycled colour.
                    try {
                        // Set after the cycled colour, so a valid property colour overrides it on
                        // both the row and the bar.
                        holder.root.setBackgroundColor(Color.parseColor("#" + item.getColor().replaceAll("#", "")));
                        holder.colorBar.setBackgroundColor(Color.parseColor("#" + item.getColor().replaceAll("#", "")));
                    } catch (IllegalArgumentException e) {
                        // A parse failure is only logged, and binding carries on with the cycled
                        // colour.
                        e.printStackTrace();
                    }
                }

                // reset image and progress, since views are recycled
                holder.image.setImageDrawable(null);
                holder.progress.setVisibility(View.GONE);

                // image url rather than logo url
                if(item.getImage() != null && !item.getImage().equals("")) {
                    // The image URL is preferred, and the logo is used only when the image string
                    // is null or empty. With neither, the image view stays cleared and the
                    // progress bar hidden.
                    holder.progress.setVisibility(View.VISIBLE);
                    new GlideImageLoader().loadImageAsBitmap((Context) context.get(), item.getImage(), holder.image, holder.progress, placeholder);

                } else if(item.getLogo() != null && !item.getLogo().equals("")) { // logo url if no image url
                    holder.progress.setVisibility(View.VISIBLE);
                    new GlideImageLoader().loadImageAsBitmap((Context) context.get(), item.getLogo(), holder.image, holder.progress, placeholder);

                }

                // image text
                holder.title.setText(item.getName().toUpperCase());
                // The texts are set and the detail row hidden before the measure below, so the
                // measured height reflects this property's content.
                holder.subtitle.setText(item.getDescription());
                holder.detailContainer.setVisibility(View.GONE);

                // each item click
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null) {
                            // Optional listener; the index sent is the one read at bind time.
                            listener.onItemClick(position);
                        }
                    }
                });

                // ajust height of image and colorbar
                //This is the width and height of our view (sub container)
                int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // UNSPECIFIED specs with size 0 ask the root for the height its content needs,
                // free of parent limits.
                int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                // Measuring at bind is what gives a non-zero height here, because the row has not
                // been laid out yet.
                View v = holder.root;
                //We (re)measure it
                v.measure(width, height);//without this line it always returns 0

                //height of container
                int cheight = v.getMeasuredHeight();
                //Here we set the new hight to our view
                holder.image.getLayoutParams().height = cheight;
                // requestLayout makes the changed height take effect; the colour bar is updated
                // the same way below.
                holder.image.requestLayout();
                //Here we set the new hight to our view
                holder.colorBar.getLayoutParams().height = cheight;
                holder.colorBar.requestLayout();
            }
        }
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored first because the placeholder load and the inflation below both dereference it.
        context = new WeakReference(parent.getContext());
        // placeholder image
        placeholder = ContextCompat.getDrawable(((Context) context.get()), R.drawable.image_placeholder);
        // attachToRoot false, as RecyclerView adds the row itself.
        View view = LayoutInflater.from(((Context) context.get())).inflate(R.layout.item_card_row, parent, false);
        return new MediaHolder(view);
    }

    /**
     * Looks up the row's views once per inflated layout for reuse across binds.
     */
    class MediaHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView image;
        private ProgressBar progress;
        private LinearLayout colorBar, detailContainer;
        private CustomTextView title, subtitle;

        MediaHolder(View itemView) {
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
