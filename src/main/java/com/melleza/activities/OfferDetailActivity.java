/*
 * Shows one property's promos as swipeable pages, with one dot per page, previous and next arrows,
 * a sound clip for the current page and a share button. onCreate takes the property from the
 * retained instance or the app context's selected property, or asks PropertyDetailsFragment to
 * fetch it by the intent's ids; the answer arrives through onPropertyLoaded or onError. Each page
 * change reruns updateDots and playAudio and reports the promo as viewed through
 * PromoViewFragment. The fields property, selectedPromoId and propertyRequested are shared by page
 * building, fetching, state retention and back navigation. ensureFragments must run before any
 * fragment call is made.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;

import app.district.BeaconVisitFragment;
import app.district.OptOutFragment;
import app.district.PromoViewFragment;
import app.district.PropertyDetailsFragment;

import app.gallery.ItemZoomFragment;

import app.location.ShareImageGenerator;

import app.model.Ad;
import app.model.Promo;
import app.model.Property;

import com.melleza.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Date;

/**
 * Implements the callbacks of three headless fragments, which report fetch results, promo-view
 * reports and beacon-visit reports back into this screen.
 */
public class OfferDetailActivity extends BaseActivity implements PromoViewFragment.ViewCallback
        , PropertyDetailsFragment.DetailsCallbacks, BeaconVisitFragment.BeaconVisitCallback {

    private TextView titleView;
    private ImageView shareButton;
    private LinearLayout leftArrow;
    private LinearLayout rightArrow;
    private LinearLayout dotsContainer;
    private ViewPager viewPager;
    private TextView emptyView;

    /**
     * Created once on the first revisit prompt and reused; its buttons are set again on every
     * prompt.
     */
    private AlertDialog confirmDialog;
    /**
     * Created lazily in onActivityResult and dropped in onDestroy, so it may be null at any other
     * time.
     */
    private Handler handler;
    /**
     * Created on the first share and reused; a new save listener replaces the old one on each
     * share.
     */
    private ShareImageGenerator shareGenerator;

    /**
     * Set once a fetch by id has been started. It hides the empty text, stops the property from
     * being retained across rotation, and makes back navigation send an opt-out.
     */
    private boolean propertyRequested;
    private Property property;
    /**
     * Holds the promo id as text, because it is compared against String.valueOf of each numeric
     * promo id.
     */
    private String selectedPromoId;
    private MediaPlayer mediaPlayer;
    /**
     * Time in milliseconds of the screen's start or of the last accepted visit;
     * requestPropertyVisit compares it against a one-minute window.
     */
    private long lastVisitTime;

    private PromoViewFragment promoViewFragment;
    private PropertyDetailsFragment propertyDetailsFragment;
    private OptOutFragment optOutFragment;
    private BeaconVisitFragment beaconVisitFragment;

    /**
     * Posted 1.5 seconds after the share chooser returns; running it only drops its own pending
     * callbacks from handler.
     */
    Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
        }
    };

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Runs in this order: the dots and arrows are rebuilt, the previous clip is stopped
            // and this page's clip is started, and then the view is reported.
            updateDots(position);
            playAudio(position);
            // Pages exist only while property is non-null, because getCount returns 0 otherwise,
            // so property can be read here. An id of -1 is not reported.
            int promoId = property.getPromos().get(position).getId();
            if (promoId != -1) {
                promoViewFragment.markViewed(promoId);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ViewPager clamps the index to its page range, so stepping past either end stays on
            // that end.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    };

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    };

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareCurrentImage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no view field is bound and none of the setup below
        // runs.
        if (isLoggedOut())
            return;

        setContentView(R.layout.activity_offer_detail);
        titleView = findViewById(R.id.txt_title);
        shareButton = findViewById(R.id.img_share);
        viewPager = findViewById(R.id.list);
        leftArrow = findViewById(R.id.left_arrow);
        rightArrow = findViewById(R.id.right_arrow);
        dotsContainer = findViewById(R.id.layout_dots);
        emptyView = findViewById(R.id.txt_empty);
        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupDrawer(true);

        // Must come before the fetch and beacon calls below, which use these fragment fields.
        ensureFragments();

        // A screen recreated after a rotation keeps the property it was handed.
        property = (Property) getLastCustomNonConfigurationInstance();
        if (property == null) property = appContext.getSelectedProperty();
        // Clearing the shared selection means the hand-off is taken only once; a later screen will
        // not pick up the same property.
        appContext.setSelectedProperty(null);

        if (getIntent() != null) {
            selectedPromoId = getIntent().getStringExtra("intent_promo_id");
            // getIntExtra yields -1 when the id is missing or was stored as text, so the text form
            // is tried next; a non-numeric text makes parseInt throw.
            int propertyId = getIntent().getIntExtra("intent_property_id", -1);

            if (propertyId == -1) {
                String propertyIdText = getIntent().getStringExtra("intent_property_id");
                if (!TextUtils.isEmpty(propertyIdText)) {
                    propertyId = Integer.parseInt(propertyIdText);
                }
            }

            // The beacon visit is reported whichever way the property is obtained.
            trackBeaconVisit(getIntent().getStringExtra("intent_beacon_id"));

            // A fetch starts only when nothing was handed over. Without a network the error dialog
            // is shown and no fetch is made, yet propertyRequested is still set.
            if (property == null && propertyId != -1) {
                propertyRequested = true;
                if (!isNetworkAvailable()) {
                    showErrorDialog(getResources().getString(R.string.network_missing), false);
                } else {
                    showProgress();
                    propertyDetailsFragment.fetchProperty(propertyId, selectedPromoId);
                }
            }
        }
        // Starting the clock here means a visit request within the first minute asks for
        // confirmation.
        lastVisitTime = new Date().getTime();
        // With no property yet, this shows the empty text, and updateDots hides both arrows.
        refreshPages();
        updateDots(findSelectedIndex());
        // While the property is being fetched, the empty text waits for its answer.
        if (propertyRequested) emptyView.setVisibility(View.GONE);

        shareButton.setOnClickListener(shareListener);
        leftArrow.setOnClickListener(previousListener);
        rightArrow.setOnClickListener(nextListener);
        viewPager.addOnPageChangeListener(pageListener);

        // sound related
        playAudio(viewPager.getCurrentItem());

        // report the initially shown promo as viewed
        if (property != null && property.getPromos().size() > 0)
            promoViewFragment.markViewed(property.getPromos().get(findSelectedIndex()).getId());
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            // reset and release free the native player; the field is then nulled so that later
            // pause or resume calls do nothing.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (handler != null) {
            // Cancels a pending clearRunnable so that it cannot run after the screen is gone.
            handler.removeCallbacks(clearRunnable);
            handler = null;
        }

        super.onDestroy();
    }

    /**
     * Matches the string form of each promo id against selectedPromoId. Falls back to page 0 when
     * nothing is selected, there are no promos, or no id matches.
     */
    private int findSelectedIndex() {
        if (selectedPromoId == null || selectedPromoId.isEmpty() || property == null || property.getPromos().size() <= 0)
            return 0;

        // Example: with promo ids 12 and 40, the id "40" gives index 1, while "7" matches nothing
        // and gives 0.
        for (int i = 0; i < property.getPromos().size(); i++) {
            if (String.valueOf(property.getPromos().get(i).getId()).equals(selectedPromoId))
                return i;
        }
        return 0;
    }

    /**
     * Looks each headless fragment up by tag first, so a recreated screen reuses the instances
     * that survived; new ones are added with no container. commit is asynchronous, but the fields
     * hold the instances at once.
     */
    private void ensureFragments() {

        FragmentManager fm = getSupportFragmentManager();

        promoViewFragment = (PromoViewFragment) fm.findFragmentByTag("promo_view_fragment");
        if (promoViewFragment == null) {
            promoViewFragment = new PromoViewFragment();
            fm.beginTransaction().add(promoViewFragment, "promo_view_fragment").commit();
        }

        beaconVisitFragment = (BeaconVisitFragment) fm.findFragmentByTag("beacon_traffic_fragment");
        if (beaconVisitFragment == null) {
            beaconVisitFragment = new BeaconVisitFragment();
            fm.beginTransaction().add(beaconVisitFragment, "beacon_traffic_fragment").commit();
        }

        propertyDetailsFragment = (PropertyDetailsFragment) fm.findFragmentByTag("property_details_fragment");
        if (propertyDetailsFragment == null) {
            propertyDetailsFragment = new PropertyDetailsFragment();
            fm.beginTransaction().add(propertyDetailsFragment, "property_details_fragment").commit();
        }

        optOutFragment = (OptOutFragment) fm.findFragmentByTag("property_optout_fragment");
        if (optOutFragment == null) {
            optOutFragment = new OptOutFragment();
            fm.beginTransaction().add(optOutFragment, "property_optout_fragment").commit();
        }
    }

    @Override
    public void onVisitSuccess(String message, String beaconId) {
    }

    @Override
    public void onVisitError(boolean sessionExpired, String message, String beaconId) {
        // Only an expired session is surfaced; other visit errors are ignored.
        if (sessionExpired) {
            showSessionExpiredDialog(message);
        }
    }

    /**
     * Stops and resets any current clip first, so a page with no url, or sound turned off, still
     * silences the previous page.
     */
    private void playAudio(int currentItem) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
        }

        String url = null;
        // The size check covers a page index beyond the promo list and a null property; url then
        // stays null and nothing plays.
        if (property != null && property.getPromos().size() > currentItem)
            url = property.getPromos().get(currentItem).getAudioUrl();

        AppUtils.logLongMessage("Audio Url:" + url);

        // The sound preference defaults to on when it has never been set.
        if (url == null || url.equals("") || !prefs.getBoolean("sound_alerts_enabled", true))
            return;

        // A single player is reused across pages; reset above returns it to the idle state that
        // setDataSource requires.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only after asynchronous preparation; the field is used
                    // rather than mp, and both refer to the same player.
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    AppUtils.logLongMessage("Update: " + percent);
                }
            });
        } catch (Exception ex) {
            // A bad url or a player-state error is only printed, and the page stays silent.
            ex.printStackTrace();
        }
    }

    /**
     * Offline, the opt-out is dropped without retry or message.
     */
    private void optOutProperty(int propertyId) {
        if (!isNetworkAvailable())
            return;

        optOutFragment.sendOptOut(String.valueOf(propertyId));
    }

    private void trackBeaconVisit(String beaconId) {
        if (!isNetworkAvailable())
            return;

        // Calls with no beacon id, as when the intent has none, are ignored.
        if (beaconId == null || beaconId.equals(""))
            return;

        beaconVisitFragment.visitBeacon(beaconId);
    }

    private void shareCurrentImage() {

        // Guards against a missing property or promo list and a page index beyond the list before
        // the progress indicator is shown.
        if (property == null || property.getPromos() == null || property.getPromos().size() <= viewPager.getCurrentItem())
            return;

        showProgress();

        if (shareGenerator == null) {
            shareGenerator = new ShareImageGenerator(this);
        }

        Promo promo = property.getPromos().get(viewPager.getCurrentItem());
        shareGenerator.setListener(new ShareImageGenerator.OnImageSavedListener() {
            @Override
            public void onImageSaved(Uri imagePath) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                // The read grant lets the receiving app open the generated image's URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (imagePath != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, imagePath);
                    startActivityForResult(Intent.createChooser(intent, "Send"), 100);
                }
                // Progress is hidden even when no image path comes back, in which case no chooser
                // is shown.
                hideProgress();
            }
        });
        // The colour index matches the page's own, so page 9 uses 9 % 7 = 2, the same slot that
        // gives the arrows their orange background.
        shareGenerator.generate(promo, property.getName(), viewPager.getCurrentItem() % 7);
    }

    /**
     * Example: with lastVisitTime at T, a call at T+30s shows the confirm dialog, while a call at
     * T+90s fetches at once. Offline, the direct path returns without moving the clock.
     */
    public void requestPropertyVisit(int propertyId, String beaconId, String promoId) {

        if (new Date().getTime() > (lastVisitTime + DateUtils.MINUTE_IN_MILLIS)) // within a minute of the last request, ask for confirmation first
        {
            if (!isNetworkAvailable())
                return;

            propertyRequested = true;
            lastVisitTime = new Date().getTime();
            selectedPromoId = promoId;
            showProgress();
            propertyDetailsFragment.fetchProperty(propertyId, selectedPromoId);
            trackBeaconVisit(beaconId);
        } else {
            // Skips a second prompt while one is already on screen.
            if (confirmDialog == null || !confirmDialog.isShowing()) {
                showRevisitDialog(propertyId, beaconId, promoId);
            }
        }
    }

    /**
     * The buttons are set again on each call, so they act on the ids of the latest request rather
     * than the first.
     */
    private void showRevisitDialog(final int propertyId, final String beaconId, final String promoId) {
        if (confirmDialog == null) {
            confirmDialog = new AlertDialog.Builder(this).create();
        }
        confirmDialog.setTitle("Offer Hub");
        confirmDialog.setMessage(getResources().getString(R.string.confirm_visit));
        confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
                // Confirming repeats the direct-fetch path, including restarting the one-minute
                // window; offline, it only closes the dialog.
                if (isNetworkAvailable()) {
                    propertyRequested = true;
                    lastVisitTime = new Date().getTime();
                    selectedPromoId = promoId;
                    showProgress();
                    propertyDetailsFragment.fetchProperty(propertyId, selectedPromoId);
                    trackBeaconVisit(beaconId);
                }
            }
        });

        confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * Rebuilds every dot on each call and hides both arrows first, so with a null property or
     * fewer than two promos no dots or arrows are shown.
     */
    private void updateDots(int position) {
        dotsContainer.removeAllViews();
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);

        if (property == null || property.getPromos() == null || property.getPromos().size() <= 1)
            return;

        for (int i = 0; i < property.getPromos().size(); i++) {
            // Each dot is inflated without a parent, so the layout parameters come from
            // dotsContainer when the dot is added.
            View dotView = getLayoutInflater().inflate(R.layout.sub_dot, null);
            ImageView dot = dotView.findViewById(R.id.img_dot);
            if (i == position) {
                dot.setSelected(true);
            } else {
                dot.setSelected(false);
            }
            dotsContainer.addView(dotView);
        }

        // The arrows cycle through seven backgrounds; for example, position 8 gives 8 % 7 = 1,
        // which is pink.
        int colorIndex = position % 7;
        if (colorIndex == 0) {
            leftArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_red));
            rightArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_red));
        } else if (colorIndex == 1) {
            leftArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_pink));
            rightArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_pink));
        } else if (colorIndex == 2) {
            leftArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_orange));
            rightArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_orange));
        } else if (colorIndex == 3) {
            leftArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_yellow));
            rightArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_yellow));
        } else if (colorIndex == 4) {
            leftArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_green));
            rightArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_green));
        } else if (colorIndex == 5) {
            leftArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_blue));
            rightArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_blue));
        } else if (colorIndex == 6) {
            leftArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_purple));
            rightArrow.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_bg_purple));
        }

        // Example with three promos: position 0 shows only the right arrow, 2 only the left, and 1
        // both.
        if (position == 0) {
            rightArrow.setVisibility(View.VISIBLE);
        } else if (position == property.getPromos().size() - 1) {
            leftArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewSuccess(String message, int promoId) {
    }

    @Override
    public void onViewError(boolean sessionExpired, String message, int promoId) {
        // Only an expired session is surfaced; other view-report errors are ignored.
        if (sessionExpired) {
            showSessionExpiredDialog(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code used when the share chooser was started.
        if (requestCode == 100) {
            if (handler == null)
                handler = new Handler();

            handler.postDelayed(clearRunnable, 1500);
        }
    }

    /**
     * Builds a new adapter on every call; with no property only the empty text is shown, and the
     * title, share button and pager are left unchanged.
     */
    private void refreshPages() {

        if (property == null) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // The index is taken before the adapter is swapped, so the pager opens on the promo named
        // by selectedPromoId.
        int index = findSelectedIndex();

        if (property.getPromos() == null || property.getPromos().size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
        }

        titleView.setText(property.getName());

        PromoPagerAdapter adapter = new PromoPagerAdapter(getSupportFragmentManager());
        // Clears the app context's selection again, so it cannot leak into another screen.
        appContext.setSelectedProperty(null);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(index);
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild
        // every page from the current property.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPropertyLoaded(Property details, Ad ad) {
        // The fetched property replaces any earlier one; refreshPages must run before updateDots
        // and playAudio, which read the pager's current item.
        property = details;
        refreshPages();
        updateDots(findSelectedIndex());
        playAudio(viewPager.getCurrentItem());
        hideProgress();
    }

    /**
     * Public so that page fragments or other callers can pause the clip; it does nothing when no
     * player exists or nothing is playing.
     */
    public void pauseAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Resumes the shared player only when one exists and is not already playing.
     */
    public void resumeAudio() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void onError(boolean sessionExpired, String message) {
        // Progress is hidden before any dialog is shown, whether or not the session expired.
        hideProgress();
        if (sessionExpired) {
            showSessionExpiredDialog(message);
        } else {
            showErrorDialog(message, false);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A fetched property is fetched again from the intent's ids.
        return propertyRequested ? null : property;
    }

    @Override
    public void navigateBack() {

        // A back press closes an open drawer first; only a second back press leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Only a property fetched by id is opted out on leaving; a handed-over property is
            // not.
            if (propertyRequested && property != null)
                optOutProperty(property.getId());

            super.navigateBack();
        }
    }

    /**
     * Pages are built from the activity's property field, so they follow whatever refreshPages
     * last set.
     */
    private class PromoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each live page position to its fragment; destroyItem removes the entry when a page
         * leaves.
         */
        SparseArray fragments = new SparseArray();

        PromoPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Zero pages while no property is set, which keeps getItem from reading a null promo
            // list.
            if (property == null)
                return 0;
            else
                return property.getPromos().size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone, so notifyDataSetChanged recreates all of them rather
            // than keeping stale promos.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The cast holds because getItem only creates ItemZoomFragment pages.
            ItemZoomFragment fragment = (ItemZoomFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int index) {
            // Each page gets its promo and the same seven-colour slot that updateDots uses for
            // that position.
            ItemZoomFragment fragment = new ItemZoomFragment();
            if (property != null)
                fragment.setItem(property.getPromos().get(index));
            fragment.setColorIndex(index % 7);
            return fragment;
        }
    }
}
