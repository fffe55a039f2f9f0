package com.melleza.activities;

import app.base.BaseActivity;
import app.gallery.ZoomImageFragment;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melleza.R;

/**
 * Shows the image from "intent_image_url", zoomable, under the title from "intent_image_title".
 */
public class ImageZoomActivity extends BaseActivity {

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_image_zoom);
        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar(getIntent().getStringExtra("intent_image_title"), R.drawable.abc_ic_ab_back_material, backClickListener);

        // The fragment keeps its URL only in a field, so a new one is put in on every creation.
        ZoomImageFragment zoomFragment = new ZoomImageFragment();
        zoomFragment.setImageUrl(getIntent().getStringExtra("intent_image_url"));
        getSupportFragmentManager().beginTransaction().replace(R.id.image_zoom_container, zoomFragment).commit();
    }
}
