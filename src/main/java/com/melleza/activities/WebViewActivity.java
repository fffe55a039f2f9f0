/*
 * Shows a district web page from the intent_district_web_url extra, titled with
 * intent_district_name. JavaScript is on, no cache is used, and every link stays inside the same
 * WebView. A spinner shows until the first page finishes.
 */
package com.melleza.activities;

import app.base.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melleza.R;

public class WebViewActivity extends BaseActivity
{
    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isLoggedOut())
            return;

        setContentView(R.layout.activity_web_view);

        TextView titleText = findViewById(R.id.text_title);
        WebView webView = findViewById(R.id.web_view);
        loadingBar = findViewById(R.id.progress_bar_web);

        String name = getIntent().getStringExtra("intent_district_name");

        applyStatusBarColor(ContextCompat.getColor(this, R.color.list_primary));
        setupDrawer(true);

        titleText.setText(name);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches each page from the network rather than from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new PageWebViewClient());

        String url = getIntent().getStringExtra("intent_district_web_url");
        // With no URL the page stays blank and the spinner stays hidden.
        if (url != null)
        {
            loadingBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }

    /**
     * Keeps navigation inside this WebView: each link is loaded here, and returning true stops the
     * default handling. onPageFinished hides the spinner, which later pages do not show again.
     */
    private class PageWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            loadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void navigateBack()
    {
        super.navigateBack();
    }
}
