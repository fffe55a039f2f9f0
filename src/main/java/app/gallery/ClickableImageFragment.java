/*
 * Shows a single image from a URL over a colored background and passes taps on that image to an
 * optional listener. The setters only store the URL, color and listener. onCreateView finds the
 * views, shows the item_image overlay, hides the progress bar and calls loadImage, so values set
 * before the view is built are applied then. loadImage settles the background color and, for a
 * non-empty URL, passes the URL, the image view and the progress bar to GlideImageLoader. The
 * overlay is hidden only through onBitmapReady.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melleza.R;

import app.location.GlideImageLoader;

public class ClickableImageFragment extends Fragment {

    private FrameLayout container;
    private ImageView overlayView;
    private ImageView imageView;
    private ProgressBar progressBar;

    private String imageUrl;
    /**
     * If setBackgroundColor is never called this stays 0. loadImage replaces both 0 and -1 with
     * the White resource and writes the result back to this field.
     */
    private int backgroundColor;

    private ClickListener clickListener;

    // Interfaces

    public interface ClickListener {

        public void onImageClick();
    }

    // Listeners

    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The listener is optional, so with none set a tap does nothing.
            if (clickListener != null) {

                clickListener.onImageClick();
            }
        }
    };

    // Data Setters

    public void setBackgroundColor(int backgroundColor) {

        this.backgroundColor = backgroundColor;
    }

    public void setClickListener(ClickListener clickListener) {

        this.clickListener = clickListener;
    }

    public void setImageUrl(String imageUrl) {

        this.imageUrl = imageUrl;
    }

    // Public Methods

    public void loadImage() {

        // 0 is the field's default and also the int for fully transparent, and -1 is the ARGB int
        // 0xFFFFFFFF. Both become the White resource, so a caller cannot choose either of these
        // two values directly.
        if (this.backgroundColor == 0 || this.backgroundColor == -1) {

            this.backgroundColor = ContextCompat.getColor(getActivity(), R.color.White);
        }

        // container is assigned only in onCreateView, so loadImage must not run before the view
        // exists.
        this.container.setBackgroundColor(this.backgroundColor);

        if (this.imageUrl != null && !this.imageUrl.equals("")) {

            GlideImageLoader loader = new GlideImageLoader();

            loader.setListener(new GlideImageLoader.ImageLoadListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {

                    overlayView.setVisibility(View.GONE);
                }

                @Override
                public void onDrawableReady(Drawable drawable) {

                }

                // A drawable result or a failed load leaves the overlay showing.
                @Override
                public void onLoadFailed() {

                }
            });

            loader.loadImageWithCallbacks(getActivity(), this.imageUrl, imageView, progressBar, null);
        }
    }

    // Lifecycle Events

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_clickable_image, container, false);

        this.container = view.findViewById(R.id.content_layout);
        this.overlayView = view.findViewById(R.id.item_image);
        this.imageView = view.findViewById(R.id.promo_image_placeholder);
        this.progressBar = view.findViewById(R.id.progress);

        // Taps are caught on imageView, the view the image is loaded into, not on the overlay.
        this.imageView.setOnClickListener(imageClickListener);

        this.overlayView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);

        loadImage();

        return view;
    }

}
