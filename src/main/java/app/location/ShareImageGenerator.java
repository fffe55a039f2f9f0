/*
 * Renders a promo as a full-screen share card and saves it as a JPEG in the cache, handing the
 * resulting content Uri to a listener. generate stores the promo, title and colour index in
 * fields, then either waits for Glide to fetch the promo image or renders at once without it;
 * renderShareView reads those fields, builds the card off-screen, draws it to a bitmap with
 * captureView and passes it to saveAndNotify. Because the fields are shared, a second generate
 * call before the first image arrives makes the first render use the second call's values.
 */
package app.location;

import app.model.Promo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.base.AppUtils;

import com.bumptech.glide.Glide;
import com.melleza.R;
import com.melleza.core.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class ShareImageGenerator {

    private String title;
    private int colorIndex;
    private Promo contentItem;
    private LayoutInflater inflater;

    /**
     * Dereferenced at render and save time to reach resources, the cache dir and the FileProvider.
     */
    private WeakReference contextRef;

    /**
     * Last saved Uri, or null after a failed save.
     */
    private Uri imageUri;
    private OnImageSavedListener listener;

    public interface OnImageSavedListener {
        void onImageSaved(Uri imageUri);
    }

    public ShareImageGenerator(Context context) {
        contextRef = new WeakReference(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(OnImageSavedListener listener) {
        this.listener = listener;
    }

    /**
     * A null promo does nothing and the listener is never called. A failed image load still
     * renders the card, with the loader image shown in place of the picture.
     */
    public void generate(Promo contentItem, String title, int colorIndex) {

        this.contentItem = contentItem;
        this.title = title;
        this.colorIndex = colorIndex;

        if (contentItem != null) {

            if (contentItem.getImageUrl() != null && !contentItem.getImageUrl().equals("")) {

                CustomTarget bitmapTarget = new CustomTarget() {
                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        showBitmap((Bitmap) resource, transition);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        renderShareView(null);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    public void showBitmap(Bitmap resource, Transition anim) {

                        renderShareView(resource);
                    }
                };

                Glide
                        .with((Context) contextRef.get())
                        .asBitmap()
                        .load(contentItem.getImageUrl())
                        .into(bitmapTarget);

            } else {

                renderShareView(null);
            }
        }
    }

    /**
     * Runs from the Glide callback after a load, or synchronously inside generate when there is no
     * image URL; contentItem is non-null here because generate only gets here inside its null
     * check.
     */
    private void renderShareView(Bitmap resource) {
        LinearLayout parentLayout = new LinearLayout((Context) contextRef.get());
        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(AppContext.screenWidth, AppContext.screenHeight);
        parentLayout.setLayoutParams(parentLayoutParams);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentLayout.setBackgroundColor(Color.WHITE);

        // Inflated without a parent and given screen-sized params directly, so the card fills the
        // screen-sized parent.
        final View guiLayout = inflater.inflate(R.layout._widgets_share_item, null);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppContext.screenWidth, AppContext.screenHeight);
        guiLayout.setLayoutParams(layoutParams);

        TextView titleView = guiLayout.findViewById(R.id.share_item_title);
        ImageView loaderView = guiLayout.findViewById(R.id.share_item_loader);
        ImageView imageView = guiLayout.findViewById(R.id.share_item_image);
        LinearLayout colorView = guiLayout.findViewById(R.id.share_item_color);

        TextView typeView = guiLayout.findViewById(R.id.share_item_type);
        TextView dateView = guiLayout.findViewById(R.id.share_item_date);

        Resources resources = ((Context) contextRef.get()).getResources();

        titleView.setText(title);

        if (resource != null) {
            loaderView.setVisibility(View.GONE);
            imageView.setImageBitmap(resource);
        } else {
            loaderView.setVisibility(View.VISIBLE);
        }

        // 0 to 5 select fixed colours; any other index, negative included, falls back to grey.
        if (colorIndex == 0)
            colorView.setBackgroundColor(resources.getColor(R.color.melleza_red_700));
        else if (colorIndex == 1)
            colorView.setBackgroundColor(resources.getColor(R.color.melleza_yellow_700));
        else if (colorIndex == 2)
            colorView.setBackgroundColor(resources.getColor(R.color.melleza_blue_700));
        else if (colorIndex == 3)
            colorView.setBackgroundColor(resources.getColor(R.color.melleza_green_700));
        else if (colorIndex == 4)
            colorView.setBackgroundColor(resources.getColor(R.color.melleza_purple_700));
        else if (colorIndex == 5)
            colorView.setBackgroundColor(resources.getColor(R.color.black));
        else
            colorView.setBackgroundColor(resources.getColor(R.color.melleza_grey_700));

        // The colour bar carries the offer's title in capitals, as the offer's page does.
        typeView.setText(contentItem.getTitle().toUpperCase());

        // Without a date the date view keeps whatever the layout set.
        if (contentItem.getDate() != null) {
            dateView.setText(String.format(resources.getString(R.string.empty_posted_on), AppUtils.formatDateUs(contentItem.getDate())));
        }

        parentLayout.addView(guiLayout);

        // parentLayout was never attached to a window, so its measured height is 0 and captureView
        // takes the measure-and-layout branch.
        Bitmap bitmap = captureView(parentLayout);

        saveAndNotify(bitmap);
    }

    /**
     * A view that has not been measured is measured with the screen size values, laid out at the
     * origin and drawn onto an ARGB_8888 bitmap of its measured size; an already measured view is
     * drawn at its current bounds into a bitmap sized from its layout params.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap;

        if (view.getMeasuredHeight() <= 0) {
            view.measure(AppContext.screenWidth, AppContext.screenHeight);
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
            return bitmap;
        } else {
            bitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);
            return bitmap;
        }
    }

    /**
     * A null bitmap skips saving and the listener. When saving fails, the listener is called with
     * a null Uri.
     */
    public void saveAndNotify(Bitmap bitmap) {

        if (bitmap != null) {
            // File names use the calling thread's CPU time in milliseconds, not wall-clock time.
            File file = new File(((Context) contextRef.get()).getCacheDir(), "images/Image_" + SystemClock.currentThreadTimeMillis() +  ".jpeg");
            // Creates cache/images on first use, since FileOutputStream fails when the folder is
            // missing.
            ensureParentDir(file);
            boolean saved = saveBitmapAsJpeg(bitmap, file);

            // getUriForFile throws unless the "com.melleza" provider's paths cover cache/images.
            imageUri = saved ? FileProvider.getUriForFile((Context) contextRef.get(),"com.melleza",file) : null;

            if (listener != null) {
                listener.onImageSaved(imageUri);
            }
        }
    }

    private static void ensureParentDir(File file) {
        if( null == file )
            return;
        File parent = file.getParentFile();
        if( (null != parent) && (!parent.exists()) )
            parent.mkdirs();
    }

    /**
     * Quality 100 is the highest JPEG setting. Returns the result of compress, or false when
     * opening or writing throws; a failure to close is only logged and does not change the result.
     */
    private static boolean saveBitmapAsJpeg(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        boolean isSaved = true;
        try {
            fos = new FileOutputStream(file);
            isSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if( null != fos )
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSaved;
    }

}
