/*
 * Shows one contest, held as a District object, with buttons for its about, rules and prizes texts
 * and a join or opt-out toggle. onCreate takes the contest from appContext, or from the instance
 * retained across a configuration change, and then clears appContext. Joining goes through a
 * dialog that cannot be cancelled; it marks the contest joined in appContext and opens the welcome
 * screen. Opting out clears that flag, sends a request through a headless DistrictOptOutFragment,
 * opens the end screen and finishes. Back is routed to a leave dialog whose OK opens the end
 * screen only when joined, and then finishes.
 */
package com.melleza.activities;

import app.base.BaseActivity;

import app.model.District;

import app.district.DistrictOptOutFragment;

import app.location.GlideImageLoader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melleza.R;

public class ContestLandingActivity extends BaseActivity {

    private TextView titleView;
    private ImageView logoView;
    private TextView joinButton;

    /**
     * Headless fragment that sends the opt-out request; it is found again by tag after recreation.
     */
    private DistrictOptOutFragment optOutFragment;

    /**
     * Contest shown on this screen, handed over through appContext and kept across configuration
     * changes.
     */
    private District contest;

    /**
     * Local join state; it starts false in each new instance and decides the button label and the
     * exit path.
     */
    private boolean joined;

    public ContestLandingActivity() {
    }

    private void initOptOutFragment() {

        FragmentManager fm = getSupportFragmentManager();

        // Reusing the fragment by tag avoids adding a second one when the activity is recreated.
        optOutFragment = (DistrictOptOutFragment) fm.findFragmentByTag("melleza_optout_fragment");
        if (optOutFragment == null) {
            optOutFragment = new DistrictOptOutFragment();
            fm.beginTransaction().add(optOutFragment, "melleza_optout_fragment").commit();
        }
    }

    private void openContestDetails(String title, String text) {

        Intent intent = new Intent(this, ContestDetailsActivity.class);
        intent.putExtra("contest_title", title);
        intent.putExtra("contest_details_text", text);
        startActivity(intent);
    }

    /**
     * Hands contest back to appContext and drops the contest's merchant list from ContestStore,
     * then opens the end screen with welcome false.
     */
    private void leaveContest() {
        appContext.setSelectedDistrict(contest);
        ContestStore.setOffers(null);

        Intent intent = new Intent(this, ContestWelcomeEndActivity.class);
        intent.putExtra("intent_contest_welcome", false);
        startActivity(intent);
    }

    private void openWelcome() {
        // Puts the contest back in appContext before the welcome screen starts; this screen stays
        // open.
        appContext.setSelectedDistrict(contest);

        Intent intent = new Intent(this, ContestWelcomeEndActivity.class);
        intent.putExtra("intent_contest_welcome", true);
        startActivity(intent);
    }

    private void exitContest() {
        // Example: with joined true the end screen opens and this screen finishes; with joined
        // false it only finishes.
        if (joined) {
            leaveContest();
        }
        finish();
    }

    private void updateJoinButton() {
        Resources res = getResources();
        if (joined) {
            joinButton.setText(res.getString(R.string.action_opt_out));
        } else {
            joinButton.setText(res.getString(R.string.action_join));
        }
    }

    private void bindContest() {
        // Without a handed-over contest nothing is bound and the views stay as inflated.
        if (contest == null) {
            return;
        }

        // District name
        String name = "";
        // A null or empty name shows as an empty title.
        if (contest.getName() != null && !contest.getName().equals("")) {
            name = contest.getName();
        }
        titleView.setText(name);

        // District logo
        logoView.setImageDrawable(null);
        if (contest != null && contest.getImage() != null && !contest.getImage().isEmpty()) {
            GlideImageLoader imgLoader = new GlideImageLoader();
            // Hands the URL and the target view to GlideImageLoader together with the
            // ic_location_default drawable.
            imgLoader.loadImageWithCallbacks(this, contest.getImage(), logoView, null,
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_location_default));
        }

        // join button
        updateJoinButton();
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null about text shows as empty, because ContestDetailsActivity swaps null for an
            // empty string; the same holds for rules and prizes.
            openContestDetails("About", contest.getAbout());
        }
    };

    View.OnClickListener rulesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContestDetails("Rules", contest.getRules());
        }
    };

    View.OnClickListener prizesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContestDetails("Prizes", contest.getPrizes());
        }
    };

    View.OnClickListener joinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggled before the branch, so joined already holds the new state: a change from
            // false to true asks for confirmation, and a change from true to false opts out at
            // once, without a dialog.
            joined = !joined;
            updateJoinButton();
            if (joined) {
                showJoinDialog();
            } else {
                // Opt-out order: setContestJoined(false), then the request for contest.getId(), then the end
                // screen, then finish.
                appContext.setContestJoined(false);
                optOutFragment.optOut(String.valueOf(contest.getId()));
                leaveContest();
                finish();
            }
        }
    };

    public void showLeaveDialog() {
        // Shown for every back action through navigateBack; Cancel has an empty handler, so the
        // dialog just closes and the screen stays.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Streetwise");
        alertDialog.setMessage(getResources().getString(R.string.exit_contest));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exitContest();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    public void showJoinDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Streetwise");
        alertDialog.setMessage(getResources().getString(R.string.join_contest));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK is the only button and the dialog cannot be cancelled, so after a tap on join
                // the welcome screen always follows.
                appContext.setContestJoined(true);
                openWelcome();
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so no views, contest or listeners are set up when
        // isLoggedOut() is true.
        if (isLoggedOut()) {
            return;
        }

        // layout
        setContentView(R.layout.activity_contest_landing);

        // views
        ImageView iconBack = findViewById(R.id.button_back);
        titleView = findViewById(R.id.tv_contest_title);
        logoView = findViewById(R.id.img_contest_logo);
        TextView aboutButton = findViewById(R.id.tv_about);
        TextView rulesButton = findViewById(R.id.tv_rules);
        TextView prizesButton = findViewById(R.id.tv_prizes);
        joinButton = findViewById(R.id.tv_join);

        // status bar color
        applyStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));

        // initialize fragment
        initOptOutFragment();

        // get the selected District object from the application session, or, when the activity is
        // recreated (e.g. rotated) after the session was reset, from the instance it replaces
        contest = appContext.getSelectedDistrict();
        if (contest == null) {
            contest = (District) getLastCustomNonConfigurationInstance();
        }

        // reset application session
        appContext.setSelectedDistrict(null);

        // bind contest
        bindContest();

        // click listener
        iconBack.setOnClickListener(backClickListener);
        aboutButton.setOnClickListener(aboutClickListener);
        rulesButton.setOnClickListener(rulesClickListener);
        prizesButton.setOnClickListener(prizesClickListener);
        joinButton.setOnClickListener(joinClickListener);
    }

    /**
     * Keeps the contest for the instance that replaces this one on a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return contest;
    }

    @Override
    public void navigateBack() {
        // Back never leaves this screen directly; it always asks through the leave dialog.
        showLeaveDialog();
    }

}
