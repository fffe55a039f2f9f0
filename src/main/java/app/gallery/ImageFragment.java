/*
 * Shows one image from a URL with no click handling. The URL is set first. onCreateView then finds
 * the views, makes the item_image overlay visible, hides the progress bar and calls loadImage.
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

import app.location.GlideImageLoader;

public class ImageFragment extends Fragment {
    private ImageView overlayView;
    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * This is read when loadImage runs. A later setImageUrl takes effect only if loadImage is
     * called again.
     */
    private String imageUrl;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Does nothing when the URL is null or empty. It uses the views, so it must run after they are
     * looked up in onCreateView.
     */
    public void loadImage() {

        if (this.imageUrl != null && !this.imageUrl.equals("")) {

            GlideImageLoader imageLoader = new GlideImageLoader();

            imageLoader.setListener(new GlideImageLoader.ImageLoadListener() {
                @Override
                public void onDrawableReady(Drawable drawable) {

                    // This is the only callback that hides the overlay. onBitmapReady and
                    // onLoadFailed leave it showing.
                    overlayView.setVisibility(View.GONE);
                }

                @Override
                public void onBitmapReady(Bitmap bitmap) {

                }

                @Override
                public void onLoadFailed() {

                }
            });

            // The image goes into promo_image_placeholder, not into overlayView.
            imageLoader.loadImageWithCallbacks(getActivity(), this.imageUrl, imageView, progressBar, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_image, container, false);

        this.overlayView = view.findViewById(R.id.item_image);
        this.imageView = view.findViewById(R.id.promo_image_placeholder);
        this.progressBar = view.findViewById(R.id.progress);

        // Every new view starts with the overlay showing and the progress bar hidden. The progress
        // bar is then passed to the loader.
        this.overlayView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);

        loadImage();

        return view;
    }

}
