package com.melleza.activities;

import app.base.BaseActivity;
import app.district.StopFragment;
import app.location.GlideImageLoader;
import app.model.Tour;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melleza.R;

/**
 * One tour stop, loaded by "intent_tour_stop_id": its name, first image (opening all of them), a
 * description page, audio that starts by itself when sound alerts are on, and a video.
 */
public class TourStopActivity extends BaseActivity implements StopFragment.StopCallbacks {

    private Tour.TourStop stop;

    private ImageView stopImage;
    private ProgressBar imageProgress;
    private WebView descriptionWebView;
    private ImageView playButton;
    private ImageView videoButton;

    private MediaPlayer audioPlayer;
    private boolean audioPrepared;
    /**
     * True while the audio is to stay silent: paused by the user, finished, left for a video, or
     * not started by itself because sound alerts are off. resumeAudio plays only while it is false.
     */
    private boolean paused;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The stop is handed over through appContext and cleared by the images screen.
            appContext.setSelectedTourStop(stop);
            startActivityForResult(new Intent(TourStopActivity.this, TourStopsImagesActivity.class), 701);
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPaused(!paused);
            if (paused) pauseAudio();
            else resumeAudio();
        }
    };

    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The audio stays paused on return until the user presses play.
            setPaused(true);
            pauseAudio();
            Intent intent = new Intent(TourStopActivity.this, VideoPlayerActivity.class);
            intent.putExtra("intent_video_url", stop.getVideoUrl());
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLoggedOut()) return;

        setContentView(R.layout.activity_tour_stop);
        stopImage = findViewById(R.id.tour_stop_image);
        imageProgress = findViewById(R.id.tour_stop_image_progress);
        descriptionWebView = findViewById(R.id.tour_stop_description);
        playButton = findViewById(R.id.tour_stop_play);
        videoButton = findViewById(R.id.tour_stop_video);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setupToolbar("", R.drawable.abc_ic_ab_back_material, backClickListener);

        FragmentManager fm = getSupportFragmentManager();
        StopFragment stopFragment = (StopFragment) fm.findFragmentByTag("tour_stop_fragment");
        if (stopFragment == null) {
            stopFragment = new StopFragment();
            fm.beginTransaction().add(stopFragment, "tour_stop_fragment").commit();
        }

        // Image, audio and video show only when the stop has them.
        stopImage.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        videoButton.setVisibility(View.GONE);

        stopImage.setOnClickListener(imageClickListener);
        playButton.setOnClickListener(playClickListener);
        videoButton.setOnClickListener(videoClickListener);

        if (!isNetworkAvailable()) {
            showErrorDialog(getResources().getString(R.string.err_msg_nointernet), false);
        } else {
            showProgress();
            stopFragment.fetchStop(getIntent().getStringExtra("intent_tour_stop_id"));
        }
    }

    @Override
    public void onStopLoaded(Tour.TourStop stop) {
        hideProgress();
        // The stop is null when the reply carried no details.
        if (stop == null) return;
        this.stop = stop;

        setToolbarTitle(stop.getStopName());
        if (stop.getStopImages().size() > 0) {
            stopImage.setVisibility(View.VISIBLE);
            new GlideImageLoader().loadImageWithCallbacks(this, stop.getStopImages().get(0), stopImage, imageProgress, null);
        }
        if (!TextUtils.isEmpty(stop.getDetailsUrl())) {
            descriptionWebView.loadUrl(stop.getDetailsUrl());
        }
        if (!TextUtils.isEmpty(stop.getAudio())) {
            playButton.setVisibility(View.VISIBLE);
            playAudio();
        }
        if (!TextUtils.isEmpty(stop.getVideoUrl())) {
            videoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sound alerts decide only whether the audio starts by itself; play starts it either way.
     */
    private void playAudio() {
        setPaused(!prefs.getBoolean("sound_alerts_enabled", true));
        audioPlayer = new MediaPlayer();
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                audioPrepared = true;
                resumeAudio();
            }
        });
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Play after the end starts the audio again from the beginning.
                setPaused(true);
            }
        });
        try {
            audioPlayer.setDataSource(stop.getAudio());
            audioPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        playButton.setImageDrawable(ContextCompat.getDrawable(this, paused ? R.drawable.ic_play_circle : R.drawable.ic_pause_circle));
    }

    public void pauseAudio() {
        if (audioPrepared && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }

    public void resumeAudio() {
        if (audioPrepared && !paused && !audioPlayer.isPlaying()) {
            audioPlayer.start();
        }
    }

    /**
     * Closes the stop and, through result 13, the tour map that opened it.
     */
    public void finishWithTourResult() {
        setResult(13);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The images screen returns RESULT_OK when a tour_stop push replaces this stop, and 13 when
        // a tour_welcome push closes the tour.
        if (requestCode == 701) {
            if (resultCode == RESULT_OK) finish();
            else if (resultCode == 13) finishWithTourResult();
        }
    }

    @Override
    protected void onDestroy() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onError(boolean sessionExpired, String message) {
        hideProgress();
        if (sessionExpired) showSessionExpiredDialog(message);
        else showErrorDialog(message, false);
    }
}
