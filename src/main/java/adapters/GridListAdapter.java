/*
 * Shows District objects as grid tiles from item_grid_tile, each with an image, a label shape
 * behind the text, a tile colour, a name and a description. The adapter owns its list, which
 * starts empty and is filled by callers through getItems. onCreateViewHolder stores the parent's
 * context weakly, and bindItem uses it for every drawable, colour and image lookup, so a holder
 * has to exist before any bind. Both the label shape and the tile colour cycle every seven
 * positions, and taps report the holder's current adapter position to the optional
 * GridClickListener.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.location.GlideImageLoader;
import app.model.District;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GridListAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty and is never replaced in this class; getItems hands out this same list, so
     * items added there are what the grid shows.
     */
    private ArrayList items = new ArrayList() ;
    private GridClickListener listener;
    /**
     * Weak reference to the parent's context, set in onCreateViewHolder and dereferenced
     * throughout bindItem.
     */
    private WeakReference context;

    public interface GridClickListener {
        void onItemClick(int position);
    }

    public GridListAdapter() {

    }

    public void setOnItemClickListener(GridClickListener listener) {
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
        bindItem((GridListAdapter.GridHolder) holder, position);
    }

    /**
     * Returns the live list rather than a copy, so callers change the grid's content through it.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Picks the district and both colour cycles from the position argument.
     */
    public void bindItem(final GridHolder holder, final int position) {
        if(items != null) {
            if (!items.isEmpty()) {
                final District district = (District) items.get(position);

                // image
                holder.image.setImageDrawable(null);
                // The image view has just been cleared, so a recycled tile does not keep the
                // previous picture. A null or empty image string means no load, and the label
                // shape is set only when an image is present. No progress bar or placeholder is
                // passed to the loader here.
                if (district.getImage() != null && !district.getImage().equals("")) {
                    new GlideImageLoader().loadImageAsBitmap((Context) context.get(), district.getImage(), holder.image, null, null);

                    //populate shape (backgroung) of image label
                    if (position % 7 == 0) {
                        // Seven drawables, one per remainder: for example position 10 gives 10 % 7
                        // = 3 and grid_label_bg_4.
                        holder.background.setBackground(ContextCompat.getDrawable((Context) context.get(), R.drawable.grid_label_bg_1));
                    } else if (position % 7 == 1) {
                        holder.background.setBackground(ContextCompat.getDrawable((Context) context.get(), R.drawable.grid_label_bg_2));
                    } else if (position % 7 == 2) {
                        holder.background.setBackground(ContextCompat.getDrawable((Context) context.get(), R.drawable.grid_label_bg_3));
                    } else if (position % 7 == 3) {
                        holder.background.setBackground(ContextCompat.getDrawable((Context) context.get(), R.drawable.grid_label_bg_4));
                    } else if (position % 7 == 4) {
                        holder.background.setBackground(ContextCompat.getDrawable((Context) context.get(), R.drawable.grid_label_bg_5));
                    } else if (position % 7 == 5) {
                        holder.background.setBackground(ContextCompat.getDrawable((Context) context.get(), R.drawable.grid_label_bg_6));
                    } else if (position % 7 == 6) {
                        holder.background.setBackground(ContextCompat.getDrawable((Context) context.get(), R.drawable.grid_label_bg_7));
                    }
                }

                //populate background of image label
                if (position % 7 == 0) {
                    // The tile colour is set for every district, with or without an image.
                    // Remainder 5 uses list_primary instead of a grid_tile colour, so position 12
                    // (12 % 7 = 5) gets list_primary.
                    holder.root.setBackgroundColor(ContextCompat.getColor((Context) context.get(), R.color.grid_tile_1));
                } else if (position % 7 == 1) {
                    holder.root.setBackgroundColor(ContextCompat.getColor((Context) context.get(), R.color.grid_tile_2));
                } else if (position % 7 == 2) {
                    holder.root.setBackgroundColor(ContextCompat.getColor((Context) context.get(), R.color.grid_tile_3));
                } else if (position % 7 == 3) {
                    holder.root.setBackgroundColor(ContextCompat.getColor((Context) context.get(), R.color.grid_tile_4));
                } else if (position % 7 == 4) {
                    holder.root.setBackgroundColor(ContextCompat.getColor((Context) context.get(), R.color.grid_tile_5));
                } else if (position % 7 == 5) {
                    holder.root.setBackgroundColor(ContextCompat.getColor((Context) context.get(), R.color.list_primary));
                } else if (position % 7 == 6) {
                    holder.root.setBackgroundColor(ContextCompat.getColor((Context) context.get(), R.color.grid_tile_6));
                }

                // Name upper-cased, description shown as given.
                holder.title.setText(district.getName().toUpperCase());
                holder.subtitle.setText(district.getDescription());

                // each item click
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener set, a tap does nothing.
                        if(listener != null) {
                            // holder.getAdapterPosition() is read at click time rather than captured at bind.
                            listener.onItemClick(holder.getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    @Override
    public GridListAdapter.GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed each time a tile is created; every later bind reads it.
        context = new WeakReference(parent.getContext());
        // attachToRoot false, since RecyclerView attaches the tile itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_tile, parent, false);

        return new GridListAdapter.GridHolder(view);
    }

    /**
     * Holds the tile's image, the label background (item_color_bar), the title and the subtitle,
     * looked up once per inflated tile.
     */
    class GridHolder extends RecyclerView.ViewHolder {
        private View root;
        ImageView image;
        LinearLayout background;
        TextView title, subtitle;

        GridHolder(View itemView) {
            super(itemView);
            root = itemView;
            image = itemView.findViewById(R.id.item_grid_image);
            background = itemView.findViewById(R.id.item_color_bar);
            title = itemView.findViewById(R.id.item_title);
            subtitle = itemView.findViewById(R.id.item_subtitle);
        }
    }
}
