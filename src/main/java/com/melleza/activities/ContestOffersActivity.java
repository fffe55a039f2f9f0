/*
 * Shows one contest offer at a time: a swipeable image pager with dot and arrow indicators, an
 * optional audio clip, an optional video link and an embedded web page. The offer list and the
 * selected offer come through static state in ContestStore, and onCreate takes the selected offer
 * and clears it. If an offer is present it is bound at once, and PropertyDetailsFragment is asked
 * to refresh it; onPropertyLoaded then binds the refreshed copy again. Moving to another offer
 * writes the list and the new selection back into ContestStore, starts a fresh instance of this
 * activity and finishes the current one. Audio state is shared by the MediaPlayer, the audioMuted
 * flag and the play/pause icon, and the lifecycle methods pause and resume it.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.district.BeaconVisitFragment;
import app.district.OptOutFragment;
import app.district.PropertyDetailsFragment;
import app.gallery.ClickableImageFragment;
import app.model.Ad;
import app.model.Property;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melleza.R;

import java.util.ArrayList;

public class ContestOffersActivity extends BaseActivity implements PropertyDetailsFragment.DetailsCallbacks, BeaconVisitFragment.BeaconVisitCallback {
    /**
     * True after the user mutes or after the clip finishes. While it is true, resumeAudio will not
     * start the player. togglePlayback flips it, and replayAudio and onPrepared clear it.
     */
    public boolean audioMuted;
    private TextView titleText;
    private TextView infoButton;
    private ConstraintLayout overlayLayout;
    private ViewPager viewPager;
    private LinearLayout prevArrowLayout;
    private LinearLayout nextArrowLayout;
    private LinearLayout dotsLayout;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout audioLayout;
    private ImageView playPauseIcon;
    private ImageView replayIcon;
    private ConstraintLayout contentLayout;
    private LinearLayout prevOfferButton;
    private TextView closeButton;
    private LinearLayout videoLayout;
    private ImageView videoIcon;
    private MediaPlayer mediaPlayer;
    /**
     * List of Property items taken from ContestStore. It may be null, which is why
     * updateOfferNavigation checks it. findCurrentOfferIndex searches it.
     */
    private ArrayList offers;
    /**
     * The offer on screen. It is first read from ContestStore and then replaced by the server copy
     * in onPropertyLoaded.
     */
    private Property offer;
    private ContestPagerAdapter pagerAdapter;
    /**
     * When true, a finished property load fades in the overlay and opens the detail screen. It
     * comes from the push extra in onCreate, and onActivityResult and onPropertyResult set it to
     * true again.
     */
    private boolean autoPlay;
    private PropertyDetailsFragment propertyDetailsFragment;
    private BeaconVisitFragment beaconTrafficFragment;
    private OptOutFragment optOutFragment;
    /**
     * Set only once the server copy has arrived. animateOverlay fades the overlay in only after
     * that, so binding the cached offer in onCreate never starts the fade.
     */
    private boolean offerLoaded;
    /**
     * Set by playVideo. While it is true, audio that finishes preparing is not started. Outside
     * onCreate it is only set to false inside the branch where it is already false.
     */
    private boolean videoOpened;
    /**
     * Set when onPause paused audio that was playing, so that onResume starts it again.
     */
    private boolean pausedOnLeave;
    View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };
    View.OnClickListener nextOfferClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showNextOffer();
        }
    };
    View.OnClickListener prevOfferClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showPreviousOffer();
        }
    };
    View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayback();
        }
    };
    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            replayAudio();
        }
    };

    /**
     * For an offer with audio, any overlay animation is cleared before the detail screen opens.
     * openOfferDetail also pauses the audio.
     */
    View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (offer.getAudioUrl() != null && !offer.getAudioUrl().isEmpty()) {
                animateOverlay(false);
            }
            openOfferDetail();
        }
    };
    /**
     * Only page selection matters here. Each new page redraws the dots and arrows for that
     * position.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int pageIndex) {
            updateIndicators(pageIndex);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * Moves the pager one page back with smooth scrolling. updateIndicators shows this arrow only
     * on pages that have a page before them.
     */
    View.OnClickListener prevPageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    };
    /**
     * Moves the pager one page forward. updateIndicators shows this arrow only on pages that have
     * a page after them.
     */
    View.OnClickListener nextPageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    };
    /**
     * Every link clicked in the WebView is handed to another app, so the WebView itself only shows
     * the offer's first page.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.logLongMessage("Url: " + url);
            final Uri uri = Uri.parse(url);
            Intent intent;
            // A link that no installed app handles does nothing.
            try {
                // The prefix check is case-sensitive, so "TEL:" links take the ACTION_VIEW path
                // instead of the dialer.
                if (url.startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    // other links open outside the app
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Returning true stops the WebView from loading the URL itself, even when starting the
            // outside activity failed.
            return true;
        }
    };
    WebChromeClient webChromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
            // The bar shows while loading is below 100 percent and hides at exactly 100. onCreate
            // starts it INVISIBLE, so it appears on the first progress report.
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playVideo();
        }
    };

    /**
     * The three fragments have no view; each is added only by tag. Each one is looked up by its
     * tag first, so a restored activity reuses the instance the FragmentManager already holds
     * instead of adding a duplicate. The commits are asynchronous.
     */
    private void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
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
        beaconTrafficFragment = (BeaconVisitFragment) fm.findFragmentByTag("beacon_traffic_fragment");
        if (beaconTrafficFragment == null) {
            beaconTrafficFragment = new BeaconVisitFragment();
            fm.beginTransaction().add(beaconTrafficFragment, "beacon_traffic_fragment").commit();
        }
    }

    /**
     * The list is stored again because the new instance reads it in onCreate. If the current offer
     * is last, get(size) throws IndexOutOfBoundsException and nothing happens. If the offer is not
     * in the list, the index is -1 and -1 + 1 selects the first offer.
     */
    private void showNextOffer() {
        try {
            //set up static offers for detail activity
            ContestStore.setOffers(offers);
            int currentOfferIndex = findCurrentOfferIndex();
            Property nextOffer = (Property) offers.get(currentOfferIndex + 1);
            ContestStore.setSelectedOffer(nextOffer);
            Intent intent = new Intent(this, ContestOffersActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.offer_slide_in_right, R.anim.offer_slide_out_left);
            // Finishing after the start leaves one instance of this screen on the back stack, and
            // the slide animations replace the default transition.
            finish();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first offer, get(-1) throws IndexOutOfBoundsException, which is caught, so nothing
     * happens. An offer missing from the list gives -1 - 1 = -2, which also throws and is caught.
     */
    private void showPreviousOffer() {
        try {
            //set up static offers for detail activity
            ContestStore.setOffers(offers);
            int currentOfferIndex = findCurrentOfferIndex();
            Property previousOffer = (Property) offers.get(currentOfferIndex - 1);
            ContestStore.setSelectedOffer(previousOffer);
            Intent intent = new Intent(this, ContestOffersActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.offer_slide_in_left, R.anim.offer_slide_out_right);
            finish();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    private void startVideoActivity(String url) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("intent_video_url", url);
        startActivity(intent);
    }

    /**
     * Linear search for the first list entry whose id matches the current offer's id. Returns -1
     * when none does.
     */
    private int findCurrentOfferIndex() {
        for (int i = 0; i < offers.size(); i++) {
            Property item = (Property) offers.get(i);
            if (item.getId() == offer.getId())
                return i;
        }
        return -1;
    }

    private boolean hasPreviousOffer() {
        // True for any index other than 0, including -1 when the current offer is not in the list.
        return findCurrentOfferIndex() != 0;
    }

    /**
     * A player left from an earlier bind is stopped if needed and reset to the idle state, so
     * setDataSource can be called on it again. With no audio URL, or with the sound_alerts_enabled
     * preference off (it defaults to true), the overlay animation is cleared and the player stays
     * idle.
     */
    private void playAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
        }
        String audioLink = "";
        if (offer.getAudioUrl() != null && !offer.getAudioUrl().isEmpty()) {
            audioLink = offer.getAudioUrl();
        }
        AppUtils.logLongMessage("Audio Url:"+audioLink);
        if (audioLink == null || audioLink.isEmpty() || !prefs.getBoolean("sound_alerts_enabled", true)) {
            animateOverlay(false);
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(audioLink);
            mediaPlayer.prepareAsync();
            // might take long! (for buffering, etc)
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (!videoOpened) {
                        mediaPlayer.start();
                        playPauseIcon.setImageDrawable(ContextCompat.getDrawable(ContestOffersActivity.this, R.drawable.pause_icon));
                        audioMuted = false;
                        videoOpened = false;
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onAudioCompleted();
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    AppUtils.logLongMessage("Update: " + percent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing the mute icon and setting audioMuted keeps resumeAudio from restarting the finished
     * clip. The overlay then fades in, if the server copy has loaded.
     */
    public void onAudioCompleted() {
        playPauseIcon.setImageDrawable(ContextCompat.getDrawable(ContestOffersActivity.this, R.drawable.mute_icon));
        audioMuted = true;
        animateOverlay(true);
    }

    /**
     * Does nothing when there is no player or it is not playing.
     */
    public void pauseAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Starts the player only when it is stopped and the user has not muted.
     */
    public void resumeAudio() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                if (!audioMuted) {
                    mediaPlayer.start();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 501 is the request code openOfferDetail uses. An OK result with data reloads the given
        // property and promo, with autoPlay set so the detail screen opens again, and records the
        // beacon visit. Without a network the OK result is ignored. Result code 13 closes this
        // screen.
        if (requestCode == 501) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int propertyId = data.getIntExtra("intent_property_id", -1);
                String beaconId = data.getStringExtra("intent_beacon_id");
                String promoId = data.getStringExtra("intent_promo_id");
                if (isNetworkAvailable()) {
                    autoPlay=true;
                    showProgress();
                    loadPropertyDetails(propertyId, promoId);
                    loadBeaconTraffic(beaconId);
                }
            } else if (resultCode == 13) {
                finish();
            }
        }
    }

    /**
     * The flag is flipped first, and the icon and player follow the new value. For example, while
     * playing, audioMuted goes from false to true, the mute icon appears and the player pauses.
     */
    public void togglePlayback() {
        audioMuted = !audioMuted;
        if (audioMuted) {
            playPauseIcon.setImageDrawable(ContextCompat.getDrawable(ContestOffersActivity.this, R.drawable.mute_icon));
            pauseAudio();
        } else {
            playPauseIcon.setImageDrawable(ContextCompat.getDrawable(ContestOffersActivity.this, R.drawable.pause_icon));
            resumeAudio();
        }
    }

    /**
     * Rewinds to 0 and plays from any state reached after preparing, and clears the mute. It does
     * nothing before playAudio has created a player.
     */
    public void replayAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            playPauseIcon.setImageDrawable(ContextCompat.getDrawable(ContestOffersActivity.this, R.drawable.pause_icon));
            audioMuted = false;
        }
    }

    /**
     * Audio is paused before the video screen opens, and videoOpened keeps a pending prepare from
     * starting it.
     */
    private void playVideo() {
        if (offer.getVideoUrl() != null && !offer.getVideoUrl().isEmpty()) {
            pauseAudio();
            videoOpened = true;
            startVideoActivity(offer.getVideoUrl());
        }
    }

    @Override
    public void onVisitSuccess(String message, String title) {

    }

    @Override
    public void onVisitError(boolean sessionExpired, String message, String errorCode) {
        // Only an expired session is shown to the user; other beacon errors are dropped.
        if (sessionExpired) {
            showSessionExpiredDialog(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isLoggedOut returns true, onCreate stops before any view or field below is set up.
        if (isLoggedOut()) {
            return;
        }
        setContentView(R.layout.contest_products_layout);
        ImageView backButton = findViewById(R.id.btnBack);
        titleText = findViewById(R.id.titleText);
        infoButton = findViewById(R.id.infoButton);
        overlayLayout = findViewById(R.id.overlayLayout);
        viewPager = findViewById(R.id.pagerFile);
        prevArrowLayout = findViewById(R.id.prevArrowLayout);
        nextArrowLayout = findViewById(R.id.nextArrowLayout);
        dotsLayout = findViewById(R.id.dotsLayout);
        webView = findViewById(R.id.contextWebView);
        progressBar = findViewById(R.id.progressWebView);
        contentLayout = findViewById(R.id.mainContainer);
        prevOfferButton = findViewById(R.id.prevOfferButton);
        closeButton = findViewById(R.id.closeButton);
        audioLayout = findViewById(R.id.audioLayout);
        playPauseIcon = findViewById(R.id.playPauseButton);
        replayIcon = findViewById(R.id.replayButton);
        videoLayout = findViewById(R.id.videoLayout);
        videoIcon = findViewById(R.id.videoButton);
        playPauseIcon.setOnClickListener(playPauseClickListener);
        replayIcon.setOnClickListener(replayClickListener);
        // A first, empty adapter; bindOffer replaces it for each offer.
        pagerAdapter = new ContestPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        offerLoaded = false;
        videoOpened = false;
        initFragments();
        //we check if the activity is launched from push notification by checking the value of the extra intent
        //because we will be showing popup details automatically
        autoPlay = getIntent().getBooleanExtra("intent_push_clicked", false);
        if (!autoPlay){
            String autoPlayText = getIntent().getStringExtra("intent_push_clicked");
        if (!TextUtils.isEmpty(autoPlayText)){
            autoPlay=Boolean.parseBoolean(autoPlayText);
        }
        }
        offer = ContestStore.getSelectedOffer();
        // The selection is consumed, so a later instance does not pick up a stale offer. The list
        // stays in the store for next and previous navigation.
        ContestStore.setSelectedOffer(null);
        offers = ContestStore.getOffers();
        infoButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        prevOfferButton.setVisibility(View.GONE);
        backButton.setOnClickListener(onBackClickListener);
        infoButton.setOnClickListener(infoClickListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        prevArrowLayout.setOnClickListener(prevPageClickListener);
        nextArrowLayout.setOnClickListener(nextPageClickListener);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        videoIcon.setOnClickListener(videoClickListener);
        // From a push, any cached offer is shown at once. With a network, the server copy is then
        // fetched by the id from the extra, sent either as an int or as a numeric string, and the
        // beacon visit is recorded.
        if (autoPlay) {
            if (offer != null) {
                bindOffer();
                updateIndicators(0);
            }
            if (isNetworkAvailable()) {
                // refresh property details from the server
                int propertyId = getIntent().getIntExtra("intent_property_id", -1);
                if (propertyId == -1) {
                    String propertyIdText = getIntent().getStringExtra("intent_property_id");
                    if (!TextUtils.isEmpty(propertyIdText)) {
                        propertyId = Integer.parseInt(propertyIdText);
                    }
                }
                String beaconId = getIntent().getStringExtra("intent_beacon_id");
                String promoId = getIntent().getStringExtra("intent_promo_id");
                showProgress();
                loadPropertyDetails(propertyId, promoId);
                loadBeaconTraffic(beaconId);
            } else {
                showErrorDialog(getResources().getString(R.string.no_connection), false);
            }
        } else {
            //check if we passed the list object
            if (offer != null) {
                bindOffer();
                updateIndicators(0);
                // refresh property details from the server
                loadPropertyDetails(offer.getId(), null);
            } else {
                if (isNetworkAvailable()) {
                    int propertyId = getIntent().getIntExtra("intent_property_id", -1);
                    showProgress();
                    loadPropertyDetails(propertyId, null);
                } else {
                    showErrorDialog(getResources().getString(R.string.no_connection), false);
                }
            }
        }
    }

    /**
     * Delegates the fetch to the fragment; onPropertyLoaded handles the loaded property and
     * onError handles failures.
     */
    private void loadPropertyDetails(int propertyId, String promoId) {
        propertyDetailsFragment.fetchProperty(propertyId, promoId);
    }

    private void sendOptOut() {
        if (!isNetworkAvailable()) return;
        // The offer id is sent as a string. Nothing is sent when offline.
        optOutFragment.sendOptOut(offer.getId() + "");
    }

    private void loadBeaconTraffic(String beaconId) {
        // Skipped when offline or when there is no beacon id.
        if (!isNetworkAvailable() || beaconId == null || beaconId.equals(""))
            return;
        beaconTrafficFragment.visitBeacon(beaconId);
    }


    private void updateOfferNavigation() {
        // The button is changed only when the list holds two or more offers. Otherwise it keeps
        // the GONE state set in onCreate.
        if (offers != null && offers.size() > 1) {
            if (hasPreviousOffer()) {
                prevOfferButton.setVisibility(View.VISIBLE);
                prevOfferButton.setOnClickListener(prevOfferClickListener);
            } else {
                prevOfferButton.setVisibility(View.GONE);
                prevOfferButton.setOnClickListener(null);
            }
        }
    }

    private void animateOverlay(boolean show) {
        // Fades the overlay in only when asked to show it and the server copy has loaded. Every
        // other call cancels any running animation on it.
        if (show && offerLoaded) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.offer_fade_in_animation);
            overlayLayout.startAnimation(anim);
        } else {
            overlayLayout.clearAnimation();
        }
    }

    private void updateAudioControls() {
        // With audio, the controls appear and the clip is prepared; without audio, the controls
        // hide and the overlay fades in straight away.
        if (offer.getAudioUrl() != null && !offer.getAudioUrl().isEmpty()) {
            audioLayout.setVisibility(View.VISIBLE);
            playAudio();
        } else {
            audioLayout.setVisibility(View.GONE);
            animateOverlay(true);
        }
    }

    /**
     * Dots and arrows appear only when there are two or more images. For example, with 3 images,
     * position 0 shows only the next arrow, position 2 shows only the previous arrow, and position
     * 1 shows both.
     */
    private void updateIndicators(int position) {
        // Indicators are rebuilt from scratch on each call, so no dot from an earlier offer or
        // position is left.
        dotsLayout.removeAllViews();
        prevArrowLayout.setVisibility(View.GONE);
        nextArrowLayout.setVisibility(View.GONE);
        if (offer != null) {
            if (offer.getImageUrls().size() > 1) {
                for (int i = 0; i < offer.getImageUrls().size(); i++) {
                    View dot = getLayoutInflater().inflate(R.layout.indicator_dot_layout, null);
                    ImageView dotImage = dot.findViewById(R.id.indicatorView);
                    if (i == position) {
                        dotImage.setSelected(true);
                    } else {
                        dotImage.setSelected(false);
                    }
                    dotsLayout.addView(dot);
                }
                if (position == 0) {
                    nextArrowLayout.setVisibility(View.VISIBLE);
                } else if (position == offer.getImageUrls().size() - 1) {
                    prevArrowLayout.setVisibility(View.VISIBLE);
                } else {
                    prevArrowLayout.setVisibility(View.VISIBLE);
                    nextArrowLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The adapter is rebuilt for every offer bound, so the pager drops any fragments made for an
     * earlier image list. The indicators and the new adapter are set up before
     * notifyDataSetChanged and the reset to page 0.
     */
    private void bindOffer() {
        if (offer != null) {
            titleText.setText(offer.getName());
            // The info button is hidden first and shown again only when the offer has detail
            // items, so a rebind never keeps a stale button.
            infoButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(onBackClickListener);
            updateOfferNavigation();
            if (offer.getDetailItems() != null && offer.getDetailItems().size() > 0) {
                infoButton.setVisibility(View.VISIBLE);
            }
            pagerAdapter = new ContestPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            updateIndicators(0);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(0);
            // Each bind prepares the clip again from the start. A cached bind followed by the
            // server copy's bind therefore prepares it twice.
            updateAudioControls();
            if (offer.getVideoUrl() != null && !offer.getVideoUrl().isEmpty()) {
                videoLayout.setVisibility(View.VISIBLE);
            } else {
                videoLayout.setVisibility(View.GONE);
            }
            // With an empty or null web URL, nothing is loaded and the WebView keeps whatever it
            // showed before.
            if (offer.getWebUrl() != null && !offer.getWebUrl().equals("")) {
                webView.loadUrl(offer.getWebUrl());
            }
        }
    }

    @Override
    public void onError(boolean sessionExpired, String message) {
        // The spinner is hidden in both cases, so a failed load never leaves it running.
        hideProgress();
        if (sessionExpired) {
            showSessionExpiredDialog(message);
        } else {
            showErrorDialog(message, false);
        }
    }

    /**
     * Sets autoPlay so this load, like a push launch, opens the detail screen when it finishes.
     */
    public void onPropertyResult(int propertyId, String beaconId, String promoId) {
        autoPlay = true;
        loadPropertyDetails(propertyId, promoId);
        loadBeaconTraffic(beaconId);
    }

    @Override
    public void onPropertyLoaded(Property property, Ad ad) {
        // The ad argument is not used. offerLoaded must be set before bindOffer, because
        // updateAudioControls calls animateOverlay(true), which fades in only once offerLoaded is
        // true.
        this.offer = property;
        offerLoaded = true;
        bindOffer();
        hideProgress();
        // autoPlay stays true after this, so any later load on this instance also opens the detail
        // screen.
        if (autoPlay) {
            //open the details
            animateOverlay(true);
            openOfferDetail();
        }
    }

    @Override
    public void navigateBack() {
        // An opt-out is sent for the offer on screen before closing. Nothing is sent when none has
        // been bound.
        if (offer != null) {
            sendOptOut();
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The playing state is recorded before pausing, because after pauseAudio isPlaying is
        // false.
        pausedOnLeave = mediaPlayer != null && mediaPlayer.isPlaying();
        pauseAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only audio that onPause itself paused is resumed, and the flag is cleared so a later
        // resume does not restart it. resumeAudio also respects audioMuted.
        if (pausedOnLeave) {
            pausedOnLeave = false;
            resumeAudio();
        }
    }

    @Override
    protected void onDestroy() {
        // stop() only while playing; reset() and release() free the player in every state.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            // Clearing the field makes pauseAudio, resumeAudio and replayAudio treat the player as
            // absent.
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    public void openOfferDetail() {
        pauseAudio();
        // The detail activity reads the offer from ContestStore. Request code 501 is matched in
        // onActivityResult.
        ContestStore.setSelectedOffer(offer);
        Intent intent = new Intent(this, ContestOfferDetailActivity.class);
        startActivityForResult(intent, 501);
    }


    /**
     * Page content is read straight from the outer offer, so getCount follows whichever offer is
     * current. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the
     * resumed state.
     */
    private class ContestPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Live page fragments keyed by position, added in instantiateItem and removed in
         * destroyItem.
         */
        SparseArray fragments = new SparseArray();

        ContestPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Returns 0 when there is no offer or no image list, so the pager shows no pages.
            if (offer != null){
                if (offer.getImageUrls() != null){
                    return offer.getImageUrls().size();
                }
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a ClickableImageFragment for the image URL at its position. With an
            // empty list it gets no URL.
            ClickableImageFragment result = new ClickableImageFragment();
            if (offer != null) {
                if (offer.getImageUrls() != null) {
                    if (offer.getImageUrls().size() > 0) {
                        result.setImageUrl(offer.getImageUrls().get(position));
                    }
                }
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment restored from saved state instead of calling
            // getItem. The cast holds because getItem only creates ClickableImageFragment
            // instances.
            ClickableImageFragment itemFragment = (ClickableImageFragment) super.instantiateItem(container, position);
            fragments.put(position, itemFragment);
            return itemFragment;
        }
    }

}
