/*
 * Shows either a contest's welcome screen or its end screen, picked by intent extras, and plays
 * the audio, web page, thumbnail and video link of the matching media screen. onCreate takes the
 * contest from the app context's shared selection (or from the instance retained across
 * recreation), clears that selection, and calls refreshContent to fill the views and start audio
 * preparation. The MediaPlayer is prepared asynchronously and starts itself when ready. After
 * that, the play, restart and video buttons and the onPause/onResume/onDestroy callbacks drive it
 * through the flags isPrepared, isPaused and isVideoOpening.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.location.GlideImageLoader;
import app.model.District;

import androidx.core.content.ContextCompat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleza.R;
import com.melleza.widgets.CustomTextView;

public class ContestWelcomeEndActivity extends BaseActivity {

    private ImageView welcomeBadge;
    private TextView titleText;

    private ImageView thumbnailImage;
    private ProgressBar thumbnailProgress;

    private WebView webView;
    private ProgressBar webProgress;

    private ImageView playButton;

    private ImageView videoButton;
    private CustomTextView continueButton;

    private MediaPlayer mediaPlayer;

    private District contest;
    private District.MediaScreen mediaScreen;

    private LinearLayout audioLayout, videoLayout;

    /**
     * Set by playVideo so that an audio player still preparing does not start itself while the
     * video player opens. Only onCreate and onPrepared ever set it back to false.
     */
    private boolean isVideoOpening;

    /**
     * True once the player has finished preparing; until then only onPrepared may start it.
     */
    private boolean isPrepared;

    /**
     * True after the user pauses, after the audio finishes, or when a video opens. resumeAudio
     * checks it, so a paused track stays paused when the screen comes back.
     */
    public boolean isPaused;

    /**
     * With no extras, isContestWelcome defaults to true. With extras that lack the key, it becomes
     * false, so the end screen shows. When isStartingPoint is true, the continue button only
     * finishes and skips the merchants map.
     */
    private boolean isContestWelcome, isStartingPoint;

    /**
     * The badge is visible only on the end screen, where navigateBack passes through to the base
     * class.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            navigateBack();
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            togglePlayback();
        }
    };
    View.OnClickListener restartClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            restartAudio();
        }
    };
    /**
     * Example: welcome screen with isStartingPoint false gives map opened, then finish; welcome
     * screen with isStartingPoint true, or end screen, gives finish only.
     */
    View.OnClickListener continueClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(isContestWelcome) {
                if(!isStartingPoint) {
                    openMerchantsMap();
                }
            }
            finish();
        }
    };

    View.OnClickListener videoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            playVideo();
        }
    };

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.logLongMessage("Url: " + url);
            Uri webpage = Uri.parse(url);

            // Every link is handed to another app and never loaded in the WebView: tel: links open
            // the dialer without calling, and anything else goes to ACTION_VIEW. A link that no
            // installed app handles does nothing.
            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, webpage);
                    ContestWelcomeEndActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    ContestWelcomeEndActivity.this.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * The bar stays visible while the reported progress is below 100 and hides at 100.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress < 100) {
                webProgress.setVisibility(View.VISIBLE);
            } else {
                webProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * onCreate cleared the shared selection, so the contest is stored there again before the map
     * activity starts.
     */
    private void openMerchantsMap() {
        appContext.setSelectedDistrict(contest);
        startActivity(new Intent(this, ContestMerchantsMapActivity.class));
    }

    /**
     * The video URL travels under the "intent_video_url" extra.
     */
    private void openVideoPlayer(String url) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("intent_video_url", url);
        startActivity(intent);
    }

    /**
     * Configures the player for the current media screen's audio URL and prepares it
     * asynchronously. Playback begins in onPrepared, not here. With no audio URL, or with the
     * "sound_alerts_enabled" preference off (it defaults to on), no data source is set.
     */
    private void prepareAudio() {
        if (mediaScreen == null) {
            return;
        }

        // An existing player is stopped and reset to the idle state, because MediaPlayer accepts
        // setDataSource only when idle. isPrepared is cleared so resumeAudio waits for the new
        // preparation.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            isPrepared = false;
        }
        // audioUrl remains empty unless the screen has a non-empty audio URL, which turns the
        // check below into a simple skip.
        String audioUrl = "";

        if (mediaScreen.getAudioUrl() != null && !mediaScreen.getAudioUrl().isEmpty()) {
            audioUrl = mediaScreen.getAudioUrl();
        }

        AppUtils.logLongMessage("Audio Url:" + audioUrl);
        if (audioUrl != null && !audioUrl.isEmpty()
                && prefs.getBoolean("sound_alerts_enabled", true)) {

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(audioUrl);

                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        // From here on, resumeAudio may start the player.
                        isPrepared = true;
                        // Don't start playback while the video player is being opened
                        if (!isVideoOpening) {
                            mediaPlayer.start();
                            playButton.setImageDrawable(ContextCompat.getDrawable(ContestWelcomeEndActivity.this, R.drawable.ic_pause_circle));
                            isPaused = false;
                            isVideoOpening = false;
                        }
                    }
                });

                // When the track ends, the icon returns to play and the state becomes paused. The
                // next play tap then calls start, which MediaPlayer plays again from the
                // beginning.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        onAudioCompleted();
                    }
                });
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        AppUtils.logLongMessage("Update: " + percent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isPaused is set before the video opens. When onResume runs after returning from the video,
     * resumeAudio then leaves the audio paused instead of restarting it.
     */
    private void playVideo() {
        if (mediaScreen.getVideoUrl() != null && !mediaScreen.getVideoUrl().isEmpty()) {
            isPaused = true;
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_circle));
            pauseAudio();
            isVideoOpening = true;
            openVideoPlayer(mediaScreen.getVideoUrl());
        }
    }

    /**
     * The title and button text come from the screen mode. Both media sections are hidden first
     * and then shown only for the URLs the media screen actually has. A null media screen
     * therefore leaves both hidden.
     */
    private void refreshContent() {
        Resources resources = getResources();

        if (isContestWelcome) {
            welcomeBadge.setVisibility(View.GONE);
            titleText.setText(resources.getString(R.string.contest_intro));
            continueButton.setText(resources.getString(R.string.play_now));
        } else {
            welcomeBadge.setVisibility(View.VISIBLE);
            titleText.setText(resources.getString(R.string.contest_end));
            continueButton.setText(resources.getString(R.string.close));
        }

        videoLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.GONE);

        if (mediaScreen != null) {

            if (mediaScreen.getWebUrl() != null && !mediaScreen.getWebUrl().isEmpty()) {
                webView.loadUrl(mediaScreen.getWebUrl());
            }
            // A bundled placeholder shows first and is replaced only if an image URL is present
            // and loads.
            thumbnailImage.setImageResource(R.drawable.kids_shopping);

            if (mediaScreen.getImageUrl() != null && !mediaScreen.getImageUrl().isEmpty()) {
                new GlideImageLoader().loadImageWithCallbacks(this,
                        mediaScreen.getImageUrl(), thumbnailImage, thumbnailProgress, null);
            }

            if (mediaScreen.getAudioUrl() != null && !mediaScreen.getAudioUrl().isEmpty()) {
                audioLayout.setVisibility(View.VISIBLE);
                prepareAudio();
            } else {
                audioLayout.setVisibility(View.GONE);
            }

            if (mediaScreen.getVideoUrl() != null && !mediaScreen.getVideoUrl().isEmpty()) {
                videoLayout.setVisibility(View.VISIBLE);
            } else {
                videoLayout.setVisibility(View.GONE);
            }
        }
        // This runs whether or not the branch above already called prepareAudio. Each call resets
        // the existing player before setting its source again.
        prepareAudio();
    }

    public void onAudioCompleted() {
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_circle));
        isPaused = true;
    }

    public void pauseAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * The flag flips first, and the new value decides the action. The icon shows what the next tap
     * will do: a play icon while paused, a pause icon while playing.
     */
    public void togglePlayback() {
        isPaused = !isPaused;
        if (isPaused) {
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_circle));
            pauseAudio();
        } else {
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_circle));
            resumeAudio();
        }
    }

    /**
     * Rewinds to the start and plays whatever the current state, leaving the flags as if the user
     * had pressed play.
     */
    public void restartAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_circle));
            isPaused = false;
        }
    }

    public void resumeAudio() {
        // Playback starts again only if the user has not paused it. onResume relies on this check.
        // A player still preparing is started by onPrepared.
        if (mediaPlayer != null && isPrepared && !mediaPlayer.isPlaying() && !isPaused) {
            mediaPlayer.start();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A logged-out user leaves before any view is bound. onResume repeats this check because
        // the fields stay null in that case.
        if (isLoggedOut()) {
            return;
        }

        setContentView(R.layout.activity_contest_welcome_end);

        welcomeBadge = findViewById(R.id.welcome);
        titleText = findViewById(R.id.title_text);

        thumbnailImage = findViewById(R.id.thumb_image);
        thumbnailProgress = findViewById(R.id.thumb_progress);

        webView = findViewById(R.id.web_view);
        webProgress = findViewById(R.id.web_progress);

        audioLayout = findViewById(R.id.audio_layout);
        playButton = findViewById(R.id.play_button);
        ImageView restartButton = findViewById(R.id.restart_button);

        continueButton = findViewById(R.id.done_button);

        videoLayout = findViewById(R.id.video_layout);
        videoButton = findViewById(R.id.watch_button);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.dark_orange));

        // A recreated (e.g. rotated) activity finds the store cleared and keeps the contest of the
        // instance it replaces.
        contest  = appContext.getSelectedDistrict();
        if (contest == null) {
            contest = (District) getLastCustomNonConfigurationInstance();
        }

        // isVideoOpening is cleared here so that autoplay in onPrepared is allowed for this
        // instance.
        isContestWelcome = true;
        isVideoOpening = false;
        if (getIntent() != null && getIntent().getExtras() != null) {
            isContestWelcome = getIntent().getExtras().getBoolean("intent_contest_welcome", false);
            isStartingPoint = getIntent().getExtras().getBoolean("intent_contest_welcome_starting_point", false);
        }

        // The welcome screen shows the welcome screen and the end screen the completion screen. If
        // that one is null, mediaScreen stays null, only the title and button are set, and
        // prepareAudio returns at once.
        if(isContestWelcome) {
            if(contest.getWelcomeScreen() != null) {
                mediaScreen = contest.getWelcomeScreen();
            }
        } else {
            if(contest.getCompletionScreen() != null) {
                mediaScreen = contest.getCompletionScreen();
            }
        }

        // From here on, the contest exists only in this activity's field, which is why
        // onRetainCustomNonConfigurationInstance hands it to a recreated instance.
        appContext.setSelectedDistrict(null);
        refreshContent();

        welcomeBadge.setOnClickListener(backClickListener);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        playButton.setOnClickListener(playClickListener);
        restartButton.setOnClickListener(restartClickListener);
        continueButton.setOnClickListener(continueClickListener);

        videoButton.setOnClickListener(videoClickListener);
    }

    /**
     * The contest returned here is read back at the null fallback in onCreate when the activity is
     * recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return contest;
    }

    @Override
    protected void onDestroy() {
        // The player is released and nulled. This frees its resources, and every later check
        // against null then skips it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Audio pauses while the screen is left; onResume starts it again unless the user paused it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLoggedOut()) {
            return;
        }
        resumeAudio();
    }

    // The welcome screen can only be left through the continue button
    @Override
    public void navigateBack(){
        if(!isContestWelcome) {
            super.navigateBack();
        }
    }
}
