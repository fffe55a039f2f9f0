/*
 * Shows one Promo as a zoomable image with an info panel for its title and end date. A single tap
 * on the image slides and fades the panel out, and the next tap brings it back. The caller sets
 * the item and a color index before the view is built. onCreateView finds the views, attaches the
 * gesture detector and calls bindItem, which colors the panel, fills the texts, applies the
 * current hidden state and starts the image load. bindItem and TapListener share the infoHidden
 * flag, so a rebuilt view of the same fragment instance restores the last toggled state.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melleza.R;
import com.melleza.widgets.ZoomableView;

import app.model.Promo;
import app.base.AppUtils;
import app.location.GlideImageLoader;

public class ItemZoomFragment extends Fragment {

    private FrameLayout container;
    private ImageView imageView;
    private ProgressBar progressBar;

    private LinearLayout infoPanel;
    private TextView titleView;
    private TextView endDateView;

    /**
     * Starts false and flips on each confirmed single tap. It lives only in this field and is not
     * written to savedInstanceState.
     */
    private boolean infoHidden;
    /**
     * 0 to 4 select PromoColor1 to PromoColor5, 5 selects White, and any other value, including
     * negatives, selects PromoColor6.
     */
    private int colorIndex;

    private Promo item;

    // Data Setters

    public void setColorIndex(int index) {

        this.colorIndex = index;
    }

    public void setItem(Promo item) {

        this.item = item;
    }

    // Lifecycle Events

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_zoom, container, false);

        this.container = view.findViewById(R.id.container);
        ZoomableView zoomView = view.findViewById(R.id.zoom_view);
        this.imageView = view.findViewById(R.id.promo_image_placeholder);
        this.progressBar = view.findViewById(R.id.progress);
        this.infoPanel = view.findViewById(R.id.content_layout);
        this.titleView = view.findViewById(R.id.title);
        this.endDateView = view.findViewById(R.id.end_date);

        zoomView.setHasOutsideTouch(true);

        this.progressBar.setVisibility(View.GONE);

        // With getContext() null no detector is attached, so taps never toggle the panel.
        if (getContext() != null) {

            // A new detector is built for each view and captured by the touch listener below.
            // TapListener reads and writes this fragment's fields.
            final GestureDetector detector = new GestureDetector(getContext(), new TapListener());

            this.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Every event goes to the detector so it can tell a single tap from a double
                    // tap. Returning true consumes the event, so the image view's own onTouchEvent
                    // never runs.
                    detector.onTouchEvent(motionEvent);

                    return true;
                }
            });
        }

        bindItem();

        return view;
    }

    // Private Methods

    private void bindItem() {

        if (this.item != null) {

            // For example, colorIndex 3 gives PromoColor4, and colorIndex 9 falls through to the
            // last branch and gives PromoColor6.
            if (this.colorIndex == 0) {

                this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PromoColor1));

            } else if (this.colorIndex == 1) {

                this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PromoColor2));

            } else if (this.colorIndex == 2) {

                this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PromoColor3));

            } else if (this.colorIndex == 3) {

                this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PromoColor4));

            } else if (this.colorIndex == 4) {

                this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PromoColor5));

            } else if (this.colorIndex == 5) {

                this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.White));

            } else {

                this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PromoColor6));
            }

            // getTitle must not be null here. The title is uppercased using the default locale.
            this.titleView.setText(this.item.getTitle().toUpperCase());

            if (this.item != null) {

                if (this.item.getEndDate() != null) {

                    // formatDateUs fills the format specifier in the promo_end_date string. With
                    // no end date, the view keeps its inflated text.
                    String endDateText = AppUtils.formatDateUs(this.item.getEndDate());
                    String prefixText = getActivity().getResources().getString(R.string.promo_end_date);

                    this.endDateView.setText(String.format(prefixText, endDateText));
                }

                // A promo id of -1 shows the image alone, without the info texts
                if (this.item.getId() == -1) {

                    // This runs after the colorIndex chain, so id -1 always ends with a white
                    // panel whatever the index.
                    this.infoPanel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.White));
                    this.titleView.setVisibility(View.GONE);
                    this.endDateView.setVisibility(View.GONE);
                }
            }

            if (this.infoHidden) {

                // During onCreateView the panel is not laid out yet and getHeight() is 0. A hidden state
                // restored here only fades the panel and does not slide it.
                this.infoPanel.animate().translationY(this.infoPanel.getHeight()).alpha(0.0f);

            } else {

                // Moving to translation 0 and alpha 1 also undoes any earlier hide on this panel.
                this.infoPanel.animate().translationY(0).alpha(1.0f);
            }

            if (this.item.getImageUrl() != null && !this.item.getImageUrl().isEmpty()) {

                GlideImageLoader imageLoader = new GlideImageLoader();

                imageLoader.setListener(new GlideImageLoader.ImageLoadListener() {
                    @Override
                    public void onDrawableReady(Drawable drawable) {

                        // The callback can arrive after the fragment is detached, when
                        // getActivity() returns null. So the color is set only while the fragment
                        // is added.
                        if (isAdded()) {

                            // The outer container turns HeaderBlue only when a drawable is
                            // reported. A bitmap result or a failed load leaves the container with
                            // its layout color.
                            container.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.HeaderBlue));
                        }
                    }

                    @Override
                    public void onBitmapReady(Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadFailed() {

                    }
                });

                imageLoader.loadImageWithCallbacks(getActivity(), this.item.getImageUrl(), this.imageView, this.progressBar, null);
            }
        }
    }

    // Inner Classes

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

            // The flag flips before the animation, so the branch below shows the new state. For
            // example, from a visible panel a tap sets the flag to true, moves the panel down by
            // its own height and fades it to alpha 0.
            infoHidden = !infoHidden;

            if (infoHidden) {

                infoPanel.animate().translationY(infoPanel.getHeight()).alpha(0.0f);

            } else {

                infoPanel.animate().translationY(0).alpha(1.0f);
            }

            // The superclass returns false here. The touch listener returns true anyway, so this
            // value does not change how events are delivered.
            return super.onSingleTapConfirmed(motionEvent);
        }
    }
}
