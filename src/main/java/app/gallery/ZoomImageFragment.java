/*
 * Shows one image from a URL inside a ZoomableView, with the item_image overlay covering it until
 * a load result arrives. setImageUrl stores the URL. onCreateView finds the views, hides the
 * progress bar and calls loadImage, which passes the URL, the image view and the progress bar to
 * GlideImageLoader.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.melleza.R;
import com.melleza.widgets.ZoomableView;

import app.location.GlideImageLoader;

public class ZoomImageFragment extends Fragment {
    private ImageView overlayView;
    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * This is read each time loadImage runs, and onCreateView runs it once. To apply a later URL,
     * call loadImage again.
     */
    private String imageUrl;

    public void setImageUrl(String imageUrl) {

        this.imageUrl = imageUrl;
    }

    /**
     * Needs the views found in onCreateView. Each call creates a new loader and listener for the
     * current URL.
     */
    public void loadImage() {

        if (this.imageUrl != null && !this.imageUrl.equals("")) {

            GlideImageLoader imageLoader = new GlideImageLoader();

            // Either a bitmap or a drawable hides the overlay. Only a failed load leaves it
            // showing.
            imageLoader.setListener(new GlideImageLoader.ImageLoadListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {

                    overlayView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadFailed() {

                }

                @Override
                public void onDrawableReady(Drawable drawable) {

                    overlayView.setVisibility(View.GONE);
                }
            });

            // The image goes into promo_image_placeholder. A null or empty URL skips loading, and
            // the overlay stays.
            imageLoader.loadImageWithCallbacks(getActivity(), this.imageUrl, imageView, progressBar, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_zoom_image, container, false);

        this.imageView = view.findViewById(R.id.promo_image_placeholder);
        ZoomableView zoomView = view.findViewById(R.id.zoom_view);
        this.overlayView = view.findViewById(R.id.item_image);
        this.progressBar = view.findViewById(R.id.progress);

        // The zoom view is configured before loading begins, and only the image view, overlay and
        // progress bar are kept as fields.
        zoomView.setHasOutsideTouch(true);

        // The progress bar starts hidden and is passed to the loader. This method does not change
        // the overlay's visibility, so it stays as the layout sets it.
        this.progressBar.setVisibility(View.GONE);

        loadImage();

        return view;
    }

}
