/*
 * The typed text and the tour id go to a headless FeedbackFragment, found or added by tag, which
 * answers through onFeedbackSent or onError. Each callback hides the progress shown when the send
 * began. Empty text and a missing network are both caught before any request is made.
 */
package com.melleza.activities;

import app.base.BaseActivity;
import app.district.FeedbackFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;

/**
 * Sends the user's feedback on the tour from "intent_tour_id" and shows the server's answer.
 */
public class TourFeedbackActivity extends BaseActivity implements FeedbackFragment.FeedbackCallbacks {

    private EditText feedbackInput;
    private FeedbackFragment feedbackFragment;
    /**
     * Falls back to -1 when the extra is missing and is passed to sendFeedback unchanged.
     */
    private int tourId;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimming means a whitespace-only text counts as empty.
            String feedback = feedbackInput.getText().toString().trim();

            // Empty text is checked before the network, so a blank send reports only the
            // empty-text message.
            if (feedback.equals("")) {
                showErrorDialog(getResources().getString(R.string.tour_feedback_empty), false);
            } else if (!isNetworkAvailable()) {
                showErrorDialog(getResources().getString(R.string.err_msg_nointernet), false);
            } else {
                // Progress stays up until one of the callbacks below hides it.
                showProgress();
                feedbackFragment.sendFeedback(tourId, feedback);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_tour_feedback);
        feedbackInput = findViewById(R.id.tour_feedback_input);
        TextView sendButton = findViewById(R.id.tour_feedback_send);

        tourId = getIntent().getIntExtra("intent_tour_id", -1);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar(getIntent().getStringExtra("intent_tour_name"), R.drawable.abc_ic_ab_back_material, backClickListener);

        FragmentManager fm = getSupportFragmentManager();
        // Reuses the fragment kept under this tag and adds a new one only when none exists.
        feedbackFragment = (FeedbackFragment) fm.findFragmentByTag("tour_feedback_fragment");
        if (feedbackFragment == null) {
            feedbackFragment = new FeedbackFragment();
            fm.beginTransaction().add(feedbackFragment, "tour_feedback_fragment").commit();
        }

        sendButton.setOnClickListener(sendClickListener);
    }

    @Override
    public void onFeedbackSent(String message) {
        hideProgress();
        // The input is cleared only after a successful send; the server's message is shown.
        feedbackInput.setText("");
        // The success message is shown through the same dialog used for failures.
        showErrorDialog(message, false);
    }

    @Override
    public void onError(boolean sessionExpired, String message) {
        hideProgress();
        // An expired session gets its own dialog; any other failure shows the message and keeps
        // the typed text.
        if (sessionExpired) showSessionExpiredDialog(message);
        else showErrorDialog(message, false);
    }
}
