/*
 * Shows Property objects in up to two sections, each led by a header row: the featured list
 * (items) and the other list (otherItems). getItemCount and getItemViewType map each adapter
 * position to a header (type 0), a featured row (type 1) or an other row (type 2). bindItem then
 * turns the position back into an index into the matching list. Featured rows get cycled or
 * per-item colours and a promo count, while other rows get one fixed colour and show a footer
 * instead. onCreateViewHolder stores the context and placeholder that bindItem reads, and a row
 * click hands the bound Property to the listener.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppUtils;
import app.location.GlideImageLoader;
import app.model.Property;

import com.melleza.widgets.CustomTextView;

import com.melleza.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SectionedItemAdapter extends RecyclerView.Adapter {

    /**
     * Renewed in each onCreateViewHolder. bindItem reads it, so binding relies on a holder having
     * been created first, which RecyclerView does.
     */
    private WeakReference<Context> contextRef;
    /**
     * Featured entries, cast to Property on bind. Callers fill this list through getItems.
     */
    private ArrayList items;
    /**
     * Entries for the second section, cast to Property on bind. Callers fill this list through
     * getOtherItems.
     */
    private ArrayList otherItems;
    private SectionAdapterClickListener listener;
    private Drawable placeholder;

    public SectionedItemAdapter() {

        items = new ArrayList();
        otherItems = new ArrayList();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        contextRef = new WeakReference(parent.getContext());
        placeholder = ContextCompat.getDrawable(contextRef.get(), R.drawable.image_placeholder);

        LayoutInflater inflater = LayoutInflater.from(contextRef.get());
        View view;
        BaseViewHolder holder;

        // Types 1 and 2 share the card layout and differ only in how bindItem fills it. Any other
        // type gets the header layout.
        if(viewType == 1 || viewType == 2) {

            view = inflater.inflate(R.layout.item_card_row, parent, false);
            holder = new ItemViewHolder(view);
        } else {

            view = inflater.inflate(R.layout.item_section_header, parent, false);
            holder = new HeaderViewHolder(view);
        }

        return holder;
    }

    public void setOnItemClickListener(SectionAdapterClickListener listener) {

        this.listener = listener;
    }

    @Override
    public int getItemCount() {

        // Each non-empty list adds its size plus one header row. An empty list adds nothing, not
        // even its header. For example, 3 featured and 2 other entries give 4 + 3 = 7 rows.
        int count = 0;

        if(items != null && items.size() > 0) {
            count += items.size() + 1;
        }
        if(otherItems != null && otherItems.size() > 0) {
            count += otherItems.size() + 1;
        }

        AppUtils.logLongMessage("Count: "+count);

        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {

        // With 3 featured and 2 other entries, positions 0 and 4 are headers, 1 to 3 are type 1,
        // and 5 and 6 are type 2. When items is empty, only position 0 is a header and every later
        // position is type 2.
        int viewType = 0;

        // Position 0 is a header whichever section comes first.
        if(position == 0) {
            viewType = 0;
        } else if (items != null && !items.isEmpty() && position == (items.size() + 1)) {

            // Position is header of other items.
            viewType = 0;
        } else if(items != null && !items.isEmpty() && position <= items.size()) {
            viewType = 1;
        } else {
            viewType = 2;
        }


        AppUtils.logLongMessage("View Type: "+viewType+"   position: "+position);

        return viewType;
    }

    /**
     * Both getters return the adapter's own lists, so callers add to them directly. Count and
     * binding read the lists on each call, so changes show once RecyclerView is notified.
     */
    public ArrayList getItems() {
        return items;
    }

    public ArrayList getOtherItems() {
        return otherItems;
    }

    public void bindItem(BaseViewHolder holder, int position) {

        Resources resources = contextRef.get().getResources();

        // getItemViewType runs again here, so binding follows the same position mapping used when
        // the holder was created.
        if(getItemViewType(position) == 0) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.headerText.setTextSize(16.0F);
            headerViewHolder.headerText.setTextColor(ContextCompat.getColor(contextRef.get(), R.color.section_header_text));

            // Position 0 shows the featured header only when items has entries. Otherwise position
            // 0, like the header after the featured rows, is labelled as the other section.
            if(position == 0 && items != null && !items.isEmpty()) {

                headerViewHolder.rootView.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.list_primary));
                headerViewHolder.headerText.setText(resources.getString(R.string.header_featured_merchants));
            } else {

                headerViewHolder.rootView.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.section_header_other));
                headerViewHolder.headerText.setText(resources.getString(R.string.header_other_merchants));
            }
        } else if((getItemViewType(position) == 1 && items.isEmpty()) || (getItemViewType(position) == 2 && otherItems.isEmpty())){

            // Do nothing.
        } else {

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // The details area is shown for both row types here.
            itemViewHolder.detailContainer.setVisibility(View.VISIBLE);
            int backgroundColor;

            final Property item;
            if(getItemViewType(position) == 1) {

                // Subtracting one skips the featured header, so adapter position 1 maps to items
                // index 0.
                int localPosition = itemViewHolder.getAdapterPosition() - 1;
                item = (Property) items.get(localPosition);

                backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.list_primary);

                // Colours repeat every seven featured rows, counted from the first featured entry
                // rather than from the adapter position. Indexes 0 to 4 use row_color_1 to
                // row_color_5, 5 uses list_primary and 6 uses row_color_6.
                if (localPosition % 7 == 0) {

                    backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_1);
                } else if (localPosition % 7 == 1) {

                    backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_2);
                } else if (localPosition % 7 == 2) {

                    backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_3);
                } else if (localPosition % 7 == 3) {

                    backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_4);
                } else if (localPosition % 7 == 4) {

                    backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_5);
                } else if (localPosition % 7 == 5) {

                    backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.list_primary);
                } else if (localPosition % 7 == 6) {

                    backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_6);
                }

                itemViewHolder.rootView.setBackgroundColor(backgroundColor);
                itemViewHolder.thumbnailContainer.setBackgroundColor(backgroundColor);

                // A per-item colour overrides the cycled one. Any '#' is stripped and one is
                // prepended, so "FF8800" and "#FF8800" parse the same. A value Color.parseColor
                // cannot read (such as "F80") keeps the cycled colour.
                if (item.getColor() != null && !item.getColor().equals("")) {

                    try {
                        itemViewHolder.rootView.setBackgroundColor(Color.parseColor("#" + item.getColor().replaceAll("#", "")));
                        itemViewHolder.thumbnailContainer.setBackgroundColor(Color.parseColor("#" + item.getColor().replaceAll("#", "")));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                itemViewHolder.contentContainer.setVisibility(View.VISIBLE);
                // A promo count of 1 selects one label. Every other value selects the other.
                if (item.getPromoCount() == 1) {

                    itemViewHolder.statusView.setText(resources.getString(R.string.label_offer));
                } else {

                    itemViewHolder.statusView.setText(resources.getString(R.string.label_offers));
                }

                itemViewHolder.promoCountView.setText(AppUtils.formatCount(item.getPromoCount()));
                itemViewHolder.footerView.setVisibility(View.GONE);
            } else if(getItemViewType(position) == 2) {



                // Skips the top header and, when the featured section exists, its rows and the
                // second header too. With 3 featured entries, adapter position 5 gives 5 - 1 - 4 =
                // 0, the first other entry. With no featured entries, position 1 gives 0.
                int localPosition = itemViewHolder.getAdapterPosition() - 1;
                if(items != null && !items.isEmpty()) {
                    localPosition -= items.size() + 1;
                }
                item = (Property) otherItems.get(localPosition);

                backgroundColor = ContextCompat.getColor(contextRef.get(), R.color.row_color_other);
                itemViewHolder.thumbnailContainer.setBackgroundColor(backgroundColor);
                itemViewHolder.rootView.setBackgroundColor(backgroundColor);
                // Other rows hide the promo area and show the footer, while featured rows do the
                // opposite. Both are set on every bind because holders are recycled between the
                // two types.
                itemViewHolder.contentContainer.setVisibility(View.GONE);
                itemViewHolder.footerView.setVisibility(View.VISIBLE);
            } else {

                item = null;
            }

            if(item == null) {
                return;
            }

            // Cleared first because holders are recycled. imageUrl is used before thumbnailUrl,
            // and with neither the thumbnail stays empty and the spinner hidden.
            itemViewHolder.thumbnail.setImageDrawable(null);
            itemViewHolder.progressBar.setVisibility(View.GONE);
            if (item.getImageUrl() != null && !item.getImageUrl().equals("")) {

                itemViewHolder.progressBar.setVisibility(View.VISIBLE);
                new GlideImageLoader().loadImageAsBitmap(contextRef.get(), item.getImageUrl(), itemViewHolder.thumbnail,
                        itemViewHolder.progressBar, placeholder);
            } else if (item.getThumbnailUrl() != null && !item.getThumbnailUrl().equals("")) {

                itemViewHolder.progressBar.setVisibility(View.VISIBLE);
                new GlideImageLoader().loadImageAsBitmap(contextRef.get(), item.getThumbnailUrl(), itemViewHolder.thumbnail,
                        itemViewHolder.progressBar, placeholder);
            }

            itemViewHolder.titleView.setText(item.getTitle().toUpperCase());
            itemViewHolder.subtitleView.setText(item.getSubtitle());
            // INVISIBLE keeps the label's space, so rows with and without a phone number keep the
            // same layout.
            if (item.getPhone() != null && !item.getPhone().equals("")) {

                itemViewHolder.phoneLabel.setVisibility(View.VISIBLE);
                itemViewHolder.phoneView.setText(PhoneNumberUtils.formatNumber(item.getPhone()));
            } else {

                itemViewHolder.phoneLabel.setVisibility(View.INVISIBLE);
                itemViewHolder.phoneView.setText("");
            }

            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(listener != null) {
                        // item is final, so the listener gets the Property bound here, not one
                        // looked up at click time.
                        listener.onSectionItemClick(item);
                    }
                }
            });

            // Set image view height same as that of root view
            View rootView = itemViewHolder.rootView;
            // Measures with no limits to find the row's natural height, then gives that height to
            // the thumbnail and its coloured container so they fill the row.
            rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemViewHolder.thumbnail.getLayoutParams().height = rootView.getMeasuredHeight();
            itemViewHolder.thumbnail.requestLayout();

            itemViewHolder.thumbnailContainer.getLayoutParams().height = rootView.getMeasuredHeight();
            itemViewHolder.thumbnailContainer.requestLayout();
        }
    }

    /**
     * Common type for both holders, so onCreateViewHolder and bindItem can accept either one.
     * bindItem casts to the concrete type according to the view type.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class HeaderViewHolder extends BaseViewHolder {

        private View rootView;
        private TextView headerText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            headerText = itemView.findViewById(R.id.section_header_text);
        }
    }

    /**
     * Holds the card row's views, found once by id. Header holders keep only a single text view.
     */
    private class ItemViewHolder extends BaseViewHolder {

        private View rootView;
        private LinearLayout thumbnailContainer;
        private ImageView thumbnail;
        private LinearLayout contentContainer;
        private CustomTextView statusView;
        private CustomTextView promoCountView;
        private CustomTextView titleView;
        private CustomTextView subtitleView;
        private CustomTextView phoneLabel;
        private CustomTextView phoneView;
        private LinearLayout detailContainer;
        private View footerView;
        private ProgressBar progressBar;


        ItemViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            thumbnail = itemView.findViewById(R.id.item_image);
            progressBar = itemView.findViewById(R.id.item_progress);
            thumbnailContainer =itemView.findViewById(R.id.item_color_bar);
            titleView = itemView.findViewById(R.id.item_title);
            subtitleView = itemView.findViewById(R.id.item_subtitle);
            promoCountView = itemView.findViewById(R.id.item_status_count);
            statusView = itemView.findViewById(R.id.item_status);
            phoneView = itemView.findViewById(R.id.item_phone);
            phoneLabel = itemView.findViewById(R.id.item_phone_label);
            detailContainer = itemView.findViewById(R.id.item_details);
            contentContainer = itemView.findViewById(R.id.item_content);
            footerView = itemView.findViewById(R.id.item_footer);
        }
    }

    public interface SectionAdapterClickListener {

        void onSectionItemClick(Property property);
    }
}
