package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.gallery.ItemDetailFragment;
import app.model.Property;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melleza.R;

/**
 * Pages through the promos of the contest offer handed over by ContestOffersActivity, playing each
 * page's audio. A property push returns its property to ContestOffersActivity (RESULT_OK), and
 * finishDetail closes both screens (result 13).
 */
public class ContestOfferDetailActivity extends BaseActivity {

    private Property offer;
    private MediaPlayer mediaPlayer;
    private boolean audioPrepared;
    /**
     * Set when pausePlayback paused a playing track, so resumePlayback resumes only that.
     */
    private boolean playbackPaused;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            playAudio(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_contest_offer_detail);
        ViewPager promoPager = findViewById(R.id.contest_offer_detail_pager);

        // One-shot hand-off: the offer is read and then cleared from ContestStore.
        offer = ContestStore.getSelectedOffer();
        ContestStore.setSelectedOffer(null);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar(offer.getName(), R.drawable.abc_ic_ab_back_material, backClickListener);

        promoPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return offer.getPromos().size();
            }

            @Override
            public Fragment getItem(int position) {
                ItemDetailFragment fragment = new ItemDetailFragment();
                fragment.setItem(offer.getPromos().get(position));
                return fragment;
            }
        });
        promoPager.addOnPageChangeListener(pageChangeListener);

        if (offer.getPromos().size() > 0) {
            playAudio(0);
        }
    }

    /**
     * One player serves every page. It is reset first, so the previous page's audio stops even
     * when the new page has none or sound alerts are off.
     */
    private void playAudio(int position) {
        audioPrepared = false;
        if (mediaPlayer != null) mediaPlayer.reset();
        else mediaPlayer = new MediaPlayer();

        String url = offer.getPromos().get(position).getAudioUrl();
        AppUtils.logLongMessage("Audio Url:" + url);
        if (TextUtils.isEmpty(url) || !prefs.getBoolean("sound_alerts_enabled", true)) return;

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioPrepared = true;
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pausePlayback() {
        if (audioPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbackPaused = true;
        }
    }

    public void resumePlayback() {
        if (playbackPaused) {
            playbackPaused = false;
            mediaPlayer.start();
        }
    }

    /**
     * A property push received here goes back to ContestOffersActivity, which loads the property
     * and opens its details again.
     */
    public void onPropertyResult(int propertyId, String beaconId, String promoId) {
        Intent data = new Intent();
        data.putExtra("intent_property_id", propertyId);
        data.putExtra("intent_beacon_id", beaconId);
        data.putExtra("intent_promo_id", promoId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Closes this screen and, through result 13, ContestOffersActivity below it.
     */
    public void finishDetail() {
        setResult(13);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
