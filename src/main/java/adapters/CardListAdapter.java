/*
 * Binds a list of Attraction objects to card rows inflated from item_card_row, each with a
 * coloured background and colour bar, an optional image, a title and a subtitle. RecyclerView
 * calls onCreateViewHolder, which stores the parent's context in a weak reference and loads the
 * shared placeholder drawable, and then onBindViewHolder, which hands off to bindItem. bindItem
 * reads both the context and the placeholder, so a holder must be created before any bind. The row
 * colour repeats every seven positions, and the first image of an attraction goes to
 * GlideImageLoader. After the text is set the row is measured, so the image and bar match its
 * height, and clicks are reported by index through the optional ItemClickListener.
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
import app.model.Attraction;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CardListAdapter extends RecyclerView.Adapter {

    /**
     * Weak reference to the Context of the RecyclerView parent, refreshed in each
     * onCreateViewHolder call and dereferenced for every colour lookup and image load in bindItem.
     */
    private WeakReference context;
    /**
     * Attraction items, held as the same list object passed to the constructor, so changes the
     * caller makes to it show up on the next count or bind. May be null, which gives zero rows.
     */
    private ArrayList items;
    private ItemClickListener clickListener;
    /**
     * Placeholder drawable handed to every image load; replaced by a fresh one each time a holder
     * is created.
     */
    private Drawable placeholder;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Stores the given list without copying it; the context and placeholder stay unset until the
     * first holder is created.
     */
    public CardListAdapter(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView asks for no rows.
        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CardHolder) holder, position);
    }

    /**
     * Rewrites every part of the row, since a recycled holder may still show another attraction.
     * The i argument is not read.
     */
    public void bindItem(final CardHolder holder, final int i) {
        if(items != null) {
            if (items.size() > 0) {
                // The row index for the colour, the item lookup and the click comes from
                // holder.getAdapterPosition(), not from the i argument.
                final int position = holder.getAdapterPosition();
                Attraction item = (Attraction) items.get(position);

                // row background and image placeholder color
                int color = ContextCompat.getColor((Context) context.get(), R.color.list_primary);
                // Seven-step cycle on the row index: for example position 9 gives 9 % 7 = 2 and
                // row_color_3. Remainder 5 maps to list_primary, the same as the starting value.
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
                // The same colour goes on the row and on its colour bar, so the bar blends with
                // the row.
                holder.root.setBackgroundColor(color);
                holder.colorBar.setBackgroundColor(color);

                // reset image and progress, since views are recycled
                holder.image.setImageDrawable(null);
                holder.progress.setVisibility(View.GONE);

                // images / placeholder color if no image
                if (item.getImages() != null && item.getImages().size() > 0) {
                    // Only the first image is loaded. An attraction with a null or empty image
                    // list keeps the cleared image view and the hidden progress bar.
                    holder.progress.setVisibility(View.VISIBLE);
                    new GlideImageLoader().loadImageAsBitmap((Context) context.get(), item.getImages().get(0), holder.image, holder.progress, placeholder);
                }

                // phone details row
                holder.detailContainer.setVisibility(View.GONE);
                // image text
                holder.title.setText(item.getName().toUpperCase() );
                // The title is upper-cased while the description is shown as given. Both are set
                // before the measure below, so the measured height fits the current text.
                holder.subtitle.setText(item.getDescription());

                // card click
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is optional, and with none set a click does nothing. The
                        // index passed on is the one read when the row was bound.
                        if(clickListener != null) {
                            clickListener.onItemClick(position);
                        }
                    }
                });

                // ajust height of image and colorbar
                //This is the width and height of our view (sub container)
                int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Both specs are UNSPECIFIED with size 0, so the root reports the height its
                // content needs rather than one fitted to the parent.
                int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                // Measured here, after the detail row is hidden and the texts are set, so the
                // height covers only what this row now shows.
                View v = holder.root;
                //We (re)measure it
                v.measure(width, height);//without this line it always returns 0

                //height of container
                int cheight = v.getMeasuredHeight();
                //Here we set the new hight to our view
                holder.image.getLayoutParams().height = cheight;
                // Changing the layout params height alone does not re-run layout; requestLayout
                // makes the image take the new height, and the colour bar below is handled the
                // same way.
                holder.image.requestLayout();
                //Here we set the new hight to our view
                holder.colorBar.getLayoutParams().height = cheight;
                holder.colorBar.requestLayout();
            }
        }
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A fresh weak reference on each new holder; bindItem depends on it having been set.
        context = new WeakReference(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_row, parent, false);

        // placeholder image
        placeholder = ContextCompat.getDrawable(parent.getContext(), R.drawable.image_placeholder);

        return new CardHolder(view);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Looks up the row's views once per inflated layout, so bindItem does not search the hierarchy
     * on each bind.
     */
    class CardHolder extends RecyclerView.ViewHolder {
        private View root;
        private ImageView image;
        private ProgressBar progress;
        private LinearLayout colorBar, detailContainer;
        private TextView title, subtitle;

        CardHolder(View itemView) {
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
