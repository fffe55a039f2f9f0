/*
 * Shows the welcome or end screen of a tour from a Tour.Screen handed over through appContext. The
 * screen has a title and action text chosen by welcomeMode, a details page in a WebView, an image,
 * and optional audio and video. onCreate reads the screen and the intent extras, then refreshViews
 * fills the views and calls playAudio, which prepares a MediaPlayer in the background; onPrepared
 * starts it unless videoMode is set. The flags paused, prepared and videoMode are shared by the
 * play, restart, resume and video handlers, and the play button icon follows paused. In welcome
 * mode the action opens a dialog that finishes with RESULT_OK; in end mode it pauses the audio and
 * opens feedback, and back goes to the district landing screen.
 */
package com.melleza.activities;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.location.GlideImageLoader;
import app.model.Tour;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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

import androidx.core.content.ContextCompat;

import com.melleza.R;
import com.melleza.widgets.CustomTextView;

public class TourWelcomeEndScreen extends BaseActivity
{
    /**
     * Taken from appContext once in onCreate. A null value leaves the web page, image, audio and
     * video parts untouched and makes playAudio return at once.
     */
    private Tour.Screen screen;

    private TextView titleText;
    private ImageView backButton;
    /**
     * Passed on to the feedback screen. onCreate sets -1 when the extras lack the key, and it
     * stays 0 when the intent has no extras at all.
     */
    private int tourId;
    private String tourName;

    //views related to toggling welcome, end, and feedback states
    private ImageView tourImage;
    private ProgressBar tourImageProgress;
    private CustomTextView actionText;
    private WebView descriptionWebView;
    private ProgressBar webProgressBar;

    //audio stuff
    private LinearLayout audioControls;
    private ImageView playButton;
    private MediaPlayer audioPlayer;
    /**
     * Tracks what the play button shows: true goes with the play icon and false with the pause
     * icon. Every handler that changes the icon also sets this, and resumeAudio will not start
     * while it is true.
     */
    public boolean paused;
    /**
     * True once the player has finished preparing; until then only onPrepared may start it.
     */
    private boolean prepared;

    //video
    private ImageView videoButton;
    private LinearLayout videoLayout;

    /**
     * Chooses the title, the action text, whether the back button shows, and whether the action
     * opens the closing dialog or the feedback screen. Defaults to true when the extra is missing.
     */
    private boolean welcomeMode;
    /**
     * Set by playVideo. While true, onPrepared marks the player ready but leaves it silent, so the
     * audio waits for the user or resumeAudio.
     */
    private boolean videoMode;

    View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            navigateBack();
        }
    };

    /**
     * Hands every link in the details page to another app instead of following it inside the
     * WebView: tel: links open the dialer with the number filled in, and anything else goes to
     * ACTION_VIEW.
     */
    WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            AppUtils.logLongMessage("Url: " + url);
            Uri uri = Uri.parse(url);

            // A link that no installed app handles does nothing.
            try
            {
                if (url.startsWith("tel:"))
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(uri);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
            // True tells the WebView the load was handled, so it stays on the details page for
            // every link, whether or not an app took it.
            return true;
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient()
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // The bar shows while the page loads and hides at 100, the value WebView reports when
            // loading ends.
            if (newProgress < 100)
            {
                webProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                webProgressBar.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener playButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            togglePlayback();
        }
    };

    View.OnClickListener restartListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            restartAudio();
        }
    };

    View.OnClickListener videoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            playVideo();
        }
    };

    View.OnClickListener actionListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // In welcome mode the action only asks for confirmation through showCompleteDialog;
            // nothing leaves this screen until its OK is tapped.
            if (welcomeMode)
            {
                showCompleteDialog();
            }
            else
            {
                // Pausing first keeps the audio from playing behind the feedback screen. paused
                // stays false, so onResume starts the audio again when the user comes back.
                pauseAudio();
                openTourFeedback();
            }
        }
    };

    private void openTourFeedback()
    {
        Intent intent = new Intent(TourWelcomeEndScreen.this, TourFeedbackActivity.class);
        intent.putExtra("intent_tour_id", tourId);
        intent.putExtra("intent_tour_name", tourName);
        startActivity(intent);
    }

    private void openVideoPlayer(String url)
    {
        Intent intent = new Intent(TourWelcomeEndScreen.this, VideoPlayerActivity.class);
        intent.putExtra("intent_video_url", url);
        startActivity(intent);
    }

    /**
     * Back does nothing in welcome mode, where the back button is also hidden; in end mode it goes
     * to the district landing screen.
     */
    @Override
    public void navigateBack()
    {
        if (!welcomeMode)
        {
            returnToDistrictLanding();
        }
    }

    private void returnToDistrictLanding()
    {
        Intent intent = new Intent(TourWelcomeEndScreen.this, DistrictLandingActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, a DistrictLandingActivity already in the task is brought
        // forward and the activities above it, this one included, are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Prepares the screen's audio from scratch. An existing player is stopped, reset and marked
     * not prepared. A new source is set only when a URL exists and the sound_alerts_enabled
     * preference is on (it defaults to true). Preparing runs in the background and onPrepared
     * starts playback, so callers get no sound right away.
     */
    private void playAudio()
    {
        if (screen == null)
        {
            return;
        }
        if (audioPlayer != null)
        {
            if (audioPlayer.isPlaying())
            {
                audioPlayer.stop();
            }
            // reset returns the player to the idle state that setDataSource needs; a reused player
            // that skipped it would throw on the new data source.
            audioPlayer.reset();
            prepared = false;
        }


        String audioUrl = "";

        if (screen.getAudioUrl() != null && !screen.getAudioUrl().isEmpty())
        {
            audioUrl = screen.getAudioUrl();
        }
        AppUtils.logLongMessage("Audio Url:" + audioUrl);
        if (audioUrl != null && !audioUrl.isEmpty() && prefs.getBoolean("sound_alerts_enabled", true))
        {
            if (audioPlayer == null)
            {
                audioPlayer = new MediaPlayer();
            }

            try
            {
                audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioPlayer.setDataSource(audioUrl);
                // prepareAsync returns at once; the player reports that it is ready through the
                // OnPreparedListener set next.
                audioPlayer.prepareAsync();
                audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        // Set even when a video keeps the audio silent, so a later resumeAudio can
                        // start the ready player.
                        prepared = true;
                        //don't start the audio while a video is being played
                        if (!videoMode)
                        {
                            audioPlayer.start();
                            playButton.setImageDrawable(ContextCompat.getDrawable(TourWelcomeEndScreen.this, R.drawable.ic_pause_circle));
                            paused = false;
                            videoMode = false;
                        }
                    }
                });
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        onAudioCompleted();
                    }
                });
                audioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
                {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent)
                    {
                        AppUtils.logLongMessage("Update: " + percent);

                    }
                });
            }
            catch (Exception e)
            {
                // A bad URL or player state is only printed. prepared stays false, so resumeAudio
                // will not start this player.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets paused and the play icon before leaving, so on return onResume's resumeAudio keeps the
     * audio quiet until the user taps play. The video button shows only when this same URL test
     * passes in refreshViews.
     */
    private void playVideo()
    {
        if (screen.getVideoUrl() != null && !screen.getVideoUrl().isEmpty())
        {
            paused = true;
            playButton.setImageDrawable(ContextCompat.getDrawable(TourWelcomeEndScreen.this, R.drawable.ic_play_circle));
            pauseAudio();
            videoMode = true;
            openVideoPlayer(screen.getVideoUrl());
        }
    }

    /**
     * After the track ends the button goes back to play. The next tap flips paused to false, and
     * resumeAudio starts the finished player again.
     */
    public void onAudioCompleted()
    {
        playButton.setImageDrawable(ContextCompat.getDrawable(TourWelcomeEndScreen.this, R.drawable.ic_play_circle));
        paused = true;
    }

    /**
     * Only pauses the player; callers that need the icon and paused to match set them themselves.
     */
    public void pauseAudio()
    {
        if (audioPlayer != null)
        {
            if (audioPlayer.isPlaying())
            {
                audioPlayer.pause();
            }
        }
    }

    /**
     * paused is flipped first and its new value picks the branch. A tap while playing makes it
     * true, shows the play icon and pauses. A tap while paused makes it false, shows the pause
     * icon and calls resumeAudio.
     */
    public void togglePlayback()
    {
        paused = !paused;

        if (paused)
        {
            playButton.setImageDrawable(ContextCompat.getDrawable(TourWelcomeEndScreen.this, R.drawable.ic_play_circle));
            pauseAudio();
        }
        else
        {
            playButton.setImageDrawable(ContextCompat.getDrawable(TourWelcomeEndScreen.this, R.drawable.ic_pause_circle));
            resumeAudio();
        }
    }

    /**
     * Rewinds to the start and plays whether the audio was playing, paused or finished, then sets
     * the icon and paused to match.
     */
    public void restartAudio()
    {
        if (audioPlayer != null)
        {
            if (audioPlayer.isPlaying())
            {
                audioPlayer.pause();
            }
            audioPlayer.seekTo(0);
            audioPlayer.start();
            playButton.setImageDrawable(ContextCompat.getDrawable(TourWelcomeEndScreen.this, R.drawable.ic_pause_circle));
            paused = false;
        }
    }

    /**
     * Called by togglePlayback and onResume; it is the only path that starts audio without
     * rewinding.
     */
    public void resumeAudio()
    {
        if (audioPlayer != null)
        {
            // Needs all three checks: already playing means nothing to do, paused means the user
            // asked for silence, and a player still preparing is started by onPrepared.
            if (prepared && !audioPlayer.isPlaying() && !paused)
            {
                audioPlayer.start();
            }
        }
    }

    /**
     * Fills every view from welcomeMode and screen. The mode texts are set even when screen is
     * null; the other parts depend on the screen's URLs, and the audio URL check also decides
     * whether the audio controls show.
     */
    private void refreshViews()
    {
        Resources resources = getResources();
        if (welcomeMode)
        {
            backButton.setVisibility(View.GONE);
            titleText.setText(resources.getString(R.string.tour_welcome_heading));
            actionText.setText(resources.getString(R.string.tour_start_action));
        }
        else
        {
            backButton.setVisibility(View.VISIBLE);
            titleText.setText(resources.getString(R.string.tour_end_title));
            actionText.setText(resources.getString(R.string.tour_feedback_action));
        }

        // Hidden up front so the video row stays hidden when screen is null.
        videoLayout.setVisibility(View.GONE);
        if (screen != null)
        {
            if (screen.getDetailsUrl() != null && !screen.getDetailsUrl().isEmpty())
            {
                // Links tapped in this page go through webViewClient above.
                descriptionWebView.loadUrl(screen.getDetailsUrl());
            }

            //always set the default image first
            tourImage.setImageResource(R.drawable.image_placeholder);

            if (screen.getImageUrl() != null && !screen.getImageUrl().isEmpty())
            {
                // The loader draws over the placeholder and uses tourImageProgress as its progress
                // view.
                GlideImageLoader imageLoader = new GlideImageLoader();
                imageLoader.loadImageWithCallbacks(this, screen.getImageUrl(), tourImage, tourImageProgress, null);
            }

            //check audio
            if (screen.getAudioUrl() != null && !screen.getAudioUrl().isEmpty())
            {
                audioControls.setVisibility(View.VISIBLE);
                playAudio();
            }
            else
            {
                audioControls.setVisibility(View.GONE);
            }

            //check video
            if (screen.getVideoUrl() != null && !screen.getVideoUrl().isEmpty())
            {
                videoLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                videoLayout.setVisibility(View.GONE);
            }
        }

        //play audio by default
        playAudio();
    }

    /**
     * The dialog has only one button; its OK sets RESULT_OK with an empty intent and finishes this
     * screen. Dismissing the dialog any other way leaves the screen open.
     */
    public void showCompleteDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(TourWelcomeEndScreen.this).create();
        alertDialog.setTitle("Townguide");
        Resources resources = getResources();
        alertDialog.setMessage(resources.getString(R.string.tour_welcome_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When isLoggedOut() is true nothing below runs, so every view field stays null; onResume
        // makes the same check before touching them.
        if (isLoggedOut())
            return;

        setContentView(R.layout.activity_tour_welcome_end);
        backButton = findViewById(R.id.back_button);
        titleText = findViewById(R.id.text_title);
        tourImage = findViewById(R.id.tour_image);
        tourImageProgress = findViewById(R.id.progress_bar);
        descriptionWebView = findViewById(R.id.webview_description);
        webProgressBar = findViewById(R.id.progress_bar_web);
        audioControls = findViewById(R.id.layout_audio);

        playButton = findViewById(R.id.button_audio_play);
        ImageView restartButton = findViewById(R.id.button_audio_feedback);
        actionText = findViewById(R.id.text_action);
        videoLayout = findViewById(R.id.layout_video);
        videoButton = findViewById(R.id.button_video);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.list_primary));

        // The screen is read once and then cleared. If it is null, refreshViews only sets the mode
        // texts.
        screen = appContext.getSelectedTourScreen();

        //clear the item in the appContext
        appContext.setSelectedTourScreen(null);

        // Defaults for an intent without extras: welcome mode on, tourId 0 and tourName null.
        welcomeMode = true;
        videoMode = false;

        if (getIntent() != null && getIntent().getExtras() != null)
        {
            welcomeMode = getIntent().getExtras().getBoolean("intent_tour_welcome", true);
            tourId = getIntent().getExtras().getInt("intent_tour_id", -1);
            tourName = getIntent().getExtras().getString("intent_tour_name", "Townguide");
        }
        // Runs before the listeners are attached, so audio preparation and the page load start as
        // the screen opens.
        refreshViews();

        backButton.setOnClickListener(backClickListener);
        descriptionWebView.setWebViewClient(webViewClient);
        descriptionWebView.setWebChromeClient(webChromeClient);
        playButton.setOnClickListener(playButtonListener);
        restartButton.setOnClickListener(restartListener);
        actionText.setOnClickListener(actionListener);
        videoButton.setOnClickListener(videoListener);
    }

    @Override
    protected void onDestroy()
    {
        // Stops and releases the native player. It cannot be used after release, so the field is
        // nulled, and the resume, pause and restart handlers then skip it.
        if (audioPlayer != null)
        {
            if (audioPlayer.isPlaying())
            {
                audioPlayer.stop();
            }
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (isLoggedOut())
            return;

        // Returning from feedback, paused is still false and the ready player restarts. Returning
        // from a video, playVideo left paused true, so the audio stays quiet.
        resumeAudio();
    }
}
