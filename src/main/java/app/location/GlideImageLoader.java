/*
 * Loads remote images with Glide into an ImageView, toggling an optional progress bar and
 * reporting to one shared ImageLoadListener. loadImageAsBitmap decodes to a Bitmap through a
 * custom target and sets it on the view itself; loadImageWithCallbacks loads a Drawable into a
 * view target and watches the outcome through a request listener. The listener field is read when
 * each callback fires, so setListener should run before a load starts, and all loads from one
 * instance report to the same listener.
 */
package app.location;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public class GlideImageLoader {

    private ImageLoadListener listener;

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public interface ImageLoadListener {
        void onBitmapReady(Bitmap resource);

        void onLoadFailed();

        void onDrawableReady(Drawable resource);
    }

    /**
     * Replaced by each load call; both loads dereference it right away to pick the Glide request
     * scope.
     */
    private WeakReference contextRef = null;

    /**
     * The progress bar is shown from onLoadStarted and hidden on success or failure; the source
     * data is cached on disk, so a later load of the same URL can decode again without the
     * network.
     */
    public void loadImageAsBitmap(Context context, String imageUrl, ImageView imageView, ProgressBar loader, Drawable placeholderDrawable) {

        contextRef = new WeakReference(context);

        CustomTarget bitmapTarget = new CustomTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                showBitmap((Bitmap) resource, transition);
            }

            @Override
            public void onLoadStarted(Drawable placeholder) {
                if (loader != null) {
                    loader.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (loader != null) {
                    loader.setVisibility(View.INVISIBLE);
                }

                if (listener != null) {
                    listener.onLoadFailed();
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            // Sets the bitmap before notifying, so the listener sees the view already updated.
            public void showBitmap(Bitmap resource, Transition anim) {
                imageView.setImageBitmap(resource);

                if (loader != null) {
                    loader.setVisibility(View.INVISIBLE);
                }

                if (listener != null) {
                    listener.onBitmapReady(resource);
                }
            }
        };

        Glide
                .with((Context) contextRef.get())
                .asBitmap()
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(bitmapTarget);
    }

    public void loadImageWithCallbacks(Context context, String url, ImageView imageView, ProgressBar loader, Drawable placeholderDrawable) {

        contextRef = new WeakReference(context);

        DrawableImageViewTarget target = new DrawableImageViewTarget(imageView);

        // Shown before the request, since this path has no onLoadStarted hook.
        if (loader != null) {
            loader.setVisibility(View.VISIBLE);
        }

        Glide
                .with((Context) contextRef.get())
                .load(url)
                .listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {

                        if (loader != null) {
                            loader.setVisibility(View.INVISIBLE);
                        }

                        if (listener != null) {
                            listener.onLoadFailed();
                        }

                        // Returning false lets Glide carry on, so the target still receives the
                        // failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        return handleDrawable((Drawable) resource, model, target, dataSource, isFirstResource);
                    }

                    public boolean handleDrawable(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {

                        if (loader != null) {
                            loader.setVisibility(View.INVISIBLE);
                        }

                        if (listener != null) {
                            listener.onDrawableReady(resource);
                        }

                        // Returning false lets Glide still put the drawable into the view target
                        // after this runs.
                        return false;
                    }
                })
                .into(target);

    }
}
