/*
 * Shows a title and a text passed as intent extras, with a back button; it makes no requests and
 * keeps no state.
 */
package com.melleza.activities;

import app.base.BaseActivity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleza.R;

public class ContestDetailsActivity extends BaseActivity {

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isLoggedOut()) {
            return;
        }

        // layout
        setContentView(R.layout.activity_contest_details);

        // views
        ImageView iconBack = findViewById(R.id.button_back);
        TextView tvTitle = findViewById(R.id.tv_contest_title);
        TextView tvDetails = findViewById(R.id.tv_description);

        // status bar color
        applyStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));

        // get intent parameters
        String title = getIntent().getStringExtra("contest_title");
        String text = getIntent().getStringExtra("contest_details_text");

        // Missing extras show as empty text instead of null.
        if (title == null) {
            title = "";
        }
        if (text == null) {
            text = "";
        }

        tvTitle.setText(title);
        tvDetails.setText(text);

        // Lets the description scroll inside its own TextView, so long rules or prize text stays
        // reachable.
        tvDetails.setMovementMethod(new ScrollingMovementMethod());

        // click listener
        iconBack.setOnClickListener(backClickListener);
    }

}
