/*
 * Plays the video whose URL arrives in the intent_video_url extra, full screen in a VideoView with
 * a MediaController. A spinner shows until the video is prepared. configureFullscreen lets the
 * layout draw behind a transparent status bar, and hideSystemUi hides the system bars in immersive
 * mode each time the window gains focus.
 */
package com.melleza.activities;

import app.base.BaseActivity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melleza.R;

public class VideoPlayerActivity extends BaseActivity
{
    VideoView videoView;
    ImageView backButton;
    ProgressBar loadingBar;
    String videoUrl;

    private void hideSystemUi()
    {
        // IMMERSIVE keeps the bars hidden until the user swipes from an edge. The LAYOUT flags let
        // the video draw where the bars were, so its size does not jump when they come back.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, so the bars hide again once focus returns.
        if (hasFocus)
        {
            hideSystemUi();
        }
    }

    private void setupBackButton()
    {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                navigateBack();
            }
        });
    }

    /**
     * The MediaController anchored to the VideoView supplies play, pause and seek controls. start
     * is called before the video is prepared; VideoView begins playback once preparing ends, and
     * the listener then hides the spinner.
     */
    private void startVideo()
    {
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        Uri uri = Uri.parse(videoUrl);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    private void configureFullscreen()
    {
        Window window = getWindow();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The window ignores setStatusBarColor while FLAG_TRANSLUCENT_STATUS is set, so the flag
        // is cleared before the color is made transparent.
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    // Sets or clears the given window flags
    public void setWindowFlag(final int bits, boolean on)
    {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on)
        {
            winParams.flags |= bits;
        }
        else
        {
            // Clearing masks out only the given bits: flags 0b110 with bits 0b010 gives 0b100, and
            // every other flag is kept.
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isLoggedOut())
            return;

        setContentView(R.layout.activity_video_player);

        configureFullscreen();

        videoView = findViewById(R.id.video_view);
        backButton = findViewById(R.id.back_button);
        loadingBar = findViewById(R.id.progress_bar_spinner);

        if (getIntent() != null && getIntent().getExtras() != null)
        {
            // The URL defaults to empty when the extra is missing.
            videoUrl = getIntent().getExtras().getString("intent_video_url", "");
        }

        loadingBar.setVisibility(View.VISIBLE);
        startVideo();
        setupBackButton();
    }
}
