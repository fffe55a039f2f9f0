/*
 * Displays one Promo with a colored background, an uppercased title, a scrollable description,
 * start and end dates, and an image loaded by GlideImageLoader over a placeholder. onCreateView
 * finds the views and attaches the two click listeners, then populateViews fills the views from
 * the item. Tapping the image opens ImageZoomActivity with the promo's title and image URL.
 * Tapping the link view opens the promo link through an ACTION_VIEW intent.
 */
package app.gallery;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melleza.R;
import com.melleza.activities.ImageZoomActivity;

import app.model.Promo;
import app.base.AppUtils;
import app.location.GlideImageLoader;

/**
 * Shows one Promo. setItem must come before the view is built, because populateViews runs only
 * once, from onCreateView.
 */
public class ItemDetailFragment extends Fragment {

    // Controls
    private LinearLayout contentLayout;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView descriptionView;
    private TextView startDateView;
    private TextView endDateView;

    private Promo item;

    // Listeners

    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Without an image URL there is nothing to zoom, so the tap is ignored.
            if (item != null && item.getImageUrl() != null && !item.getImageUrl().equals("")) {

                Intent zoomIntent = new Intent(getActivity(), ImageZoomActivity.class);

                // The title and the URL are passed as string extras under these two keys.
                zoomIntent.putExtra("intent_image_title", item.getTitle());
                zoomIntent.putExtra("intent_image_url", item.getImageUrl());

                getActivity().startActivity(zoomIntent);
            }
        }
    };

    View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A promo without a link ignores the tap, as the image does without an image URL.
            if (item.getLink() == null || item.getLink().equals("")) {

                return;
            }

            // The link string goes unchanged into the URI of an ACTION_VIEW intent, so the system
            // chooses which app opens it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));

            startActivity(intent);
        }
    };

    // Data Setters

    public void setItem(Promo item) {

        this.item = item;
    }

    // Lifecycle Events

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_detail, container, false);

        this.imageView = view.findViewById(R.id.promo_image_placeholder);
        this.progressBar = view.findViewById(R.id.progress);
        this.contentLayout = view.findViewById(R.id.content_layout);
        this.titleView = view.findViewById(R.id.title);
        this.descriptionView = view.findViewById(R.id.description);
        this.startDateView = view.findViewById(R.id.start_date);
        this.endDateView = view.findViewById(R.id.end_date);

        ImageView linkView = view.findViewById(R.id.link_view);

        this.imageView.setOnClickListener(imageClickListener);
        linkView.setOnClickListener(linkClickListener);

        // The progress bar starts hidden. populateViews later passes it to the image loader.
        this.progressBar.setVisibility(View.GONE);

        // This runs after every view is found and both listeners are attached, because it writes
        // to each of those views.
        populateViews();

        return view;
    }

    // Private Methods

    private void populateViews() {

        // When getActivity() is null, every view keeps its inflated content.
        if (getActivity() == null) {

            return;
        }

        Resources resources = getActivity().getResources();

        // With no item set, the views keep their inflated content and the background stays as the
        // layout defines it.
        if (this.item != null) {

            // White is set first. It is the fallback that stays when the color is missing or
            // cannot be parsed.
            this.contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.White));

            if (this.item.getColor() != null && !this.item.getColor().equals("")) {

                // Every '#' is stripped and exactly one is prefixed, so "FF8800", "#FF8800" and
                // "##FF8800" all become "#FF8800".
                try {
                    this.contentLayout.setBackgroundColor(Color.parseColor("#" + this.item.getColor().replaceAll("#", "")));
                } catch (IllegalArgumentException e) {
                    // Not a valid color string: the white set above stays.
                }
            }

            // getTitle must not be null here. toUpperCase uses the device's default locale.
            this.titleView.setText(this.item.getTitle().toUpperCase());
            this.descriptionView.setText(this.item.getDescription());
            this.descriptionView.setMovementMethod(new ScrollingMovementMethod());

            // The placeholder is set before any load starts, so it stays in place when the promo
            // has no image URL.
            this.imageView.setImageResource(R.drawable.ic_placeholder);

            if (this.item.getImageUrl() != null && !this.item.getImageUrl().equals("")) {

                GlideImageLoader imageLoader = new GlideImageLoader();

                imageLoader.loadImageWithCallbacks(getActivity(), item.getImageUrl(), this.imageView, this.progressBar, null);
            }

            if (this.item.getLink() != null) {

                SpannableString linkText = new SpannableString(this.item.getLink());

                linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
            }

            if (this.item.getStartDate() != null) {

                // formatTime12Hour produces the text for the format specifier in the start_date
                // string. A null start date leaves the view's inflated text.
                String startDateText = AppUtils.formatTime12Hour(this.item.getStartDate());
                String prefixText = resources.getString(R.string.start_date);

                this.startDateView.setText(String.format(prefixText, startDateText));
            }

            if (this.item.getEndDate() != null) {

                // The end date follows the same steps with the end_date string. Either date can
                // appear without the other.
                String endDateText = AppUtils.formatTime12Hour(this.item.getEndDate());
                String prefixText = resources.getString(R.string.end_date);

                this.endDateView.setText(String.format(prefixText, endDateText));
            }
        }
    }
}
