/*
 * Shows one property's offer screen: a header with title and like button, a swipeable photo
 * gallery with dots and arrows, an HTML description in a WebView, and an optional promo banner.
 * onCreate takes the district and property either from the array retained across rotation or from
 * appContext, which it then clears. If it has a property it renders it at once; it then asks the
 * headless PropertyDetailsFragment for full details, and onPropertyLoaded replaces the property
 * and banner and renders again. A like is flipped on the property first, then confirmed or
 * reverted by the PropertyLikeFragment callbacks. Leaving through navigateBack sends an opt-out
 * via OptOutFragment whenever a property is set.
 */
package com.melleza.activities;

import app.base.BaseActivity;
import app.base.AppUtils;

import app.model.Ad;
import app.model.District;
import app.model.Property;

import app.district.OptOutFragment;
import app.district.PropertyDetailsFragment;
import app.district.PropertyLikeFragment;

import app.gallery.ClickableImageFragment;
import app.location.GlideImageLoader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melleza.R;

/**
 * Receives the results of fetchProperty and sendLike through the two fragment callback interfaces,
 * and keeps all screen state in the fields below.
 */
public class OffersActivity extends BaseActivity implements
        PropertyDetailsFragment.DetailsCallbacks, PropertyLikeFragment.LikeCallbacks {

    private TextView titleView;
    private TextView galleryLabel;
    private TextView photoCountView;
    private FrameLayout headerFrame;
    private TextView likeButton;
    private ProgressBar likeProgress;
    private ViewPager photoPager;
    private LinearLayout prevArrowLayout;
    private LinearLayout nextArrowLayout;
    private LinearLayout dotsLayout;
    private View dividerView;
    private FrameLayout bannerContainer;
    private ImageView bannerImage;
    private WebView descriptionWebView;
    private ProgressBar webProgressBar;
    private FrameLayout linkContainer;
    private Button linkButton;

    private PhotoPagerAdapter photoAdapter;
    /**
     * Written by applyBackground and read by getItem, so only gallery pages created after a colour
     * change pick up the new colour.
     */
    private int backgroundColor;

    private PropertyDetailsFragment detailsFragment;
    private OptOutFragment optOutFragment;
    private PropertyLikeFragment likeFragment;

    /**
     * Null until handed over or loaded; toggleLike and onLikeError change its liked state in
     * place, so the UI reads it back rather than keeping a separate flag.
     */
    private Property property;
    /**
     * May stay null; showProperty only tries to show the banner when it has a non-empty image URL.
     */
    private Ad promoBanner;
    /**
     * Kept only so navClickListener can put it back into appContext and so a rotation keeps it.
     */
    private District selectedDistrict;


    /**
     * Pager adapter over the property's gallery URLs. fragmentCache gets an entry in instantiateItem() and loses
     * it in destroyItem(), so it only holds positions between those two calls.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        SparseArray fragmentCache;

        // constructor for this ViewPager adapter
        PhotoPagerAdapter(FragmentManager fm) {
            // With this behaviour only the current gallery page's fragment is resumed; off-screen
            // neighbours stay in the started state.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragmentCache = new SparseArray();
        }

        // item count is the number of gallery images of the property
        @Override
        public int getCount() {
            // Returns 0 until a property with gallery URLs is set, so the pager stays empty until
            // showProperty calls notifyDataSetChanged.
            if (property != null && property.getGalleryUrls() != null) {

                return property.getGalleryUrls().size();
            }

            return 0;
        }


        // create the image fragment for the position in the gallery list
        @Override
        public Fragment getItem(int position) {
            ClickableImageFragment fragment = new ClickableImageFragment();

            // Without gallery URLs the fragment is returned with no image URL and its own default
            // background.
            if (property != null && property.getGalleryUrls() != null
                    && property.getGalleryUrls().size() > 0) {

                fragment.setBackgroundColor(backgroundColor);
                fragment.setImageUrl(property.getGalleryUrls().get(position));
            }

            return fragment;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may hand back a fragment restored from saved state rather than one from
            // getItem; whichever it returns is what gets cached.
            ClickableImageFragment fragment = (ClickableImageFragment)
                    super.instantiateItem(container, position);

            fragmentCache.put(position, fragment);
            return fragment;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }
    }


    /**
     * Only page selection is handled; swiping to a page redraws the dots and arrows for it.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }
    };


    // set background based on active status
    private void applyBackground(boolean isActive) {
        // Active properties get bg_gray and inactive ones bg_property_draging; the colour is also
        // kept in backgroundColor for gallery pages built later.
        int color = ContextCompat.getColor(this, R.color.bg_gray);

        if (!isActive) {
            color = ContextCompat.getColor(this, R.color.bg_property_draging);
        }

        backgroundColor = color;
        headerFrame.setBackgroundColor(color);
        dividerView.setBackgroundColor(color);
        prevArrowLayout.setBackgroundColor(color);
        nextArrowLayout.setBackgroundColor(color);
    }


    // update dots showing current image position and show/hide arrows as needed
    private void updateDots(int position) {
        // Everything is cleared and hidden first, so with zero or one image the early return
        // leaves no dots and no arrows.
        dotsLayout.removeAllViews();
        prevArrowLayout.setVisibility(View.GONE);
        nextArrowLayout.setVisibility(View.GONE);

        if (property == null || property.getGalleryUrls().size() <= 1) {

            return;
        }

        for (int i = 0; i < property.getGalleryUrls().size(); i++) {
            // One dot view is inflated per image, and only the dot at position is selected.
            View dotsView = getLayoutInflater().inflate(R.layout.image_dots, null);
            ImageView dot = dotsView.findViewById(R.id.image_dot);

            if (i == position) {
                dot.setSelected(true);

            } else {
                dot.setSelected(false);
            }

            dotsLayout.addView(dotsView);
        }

        // Position 0 is checked first, so with two images page 0 shows only the next arrow and
        // page 1 only the previous one; with five images page 2 shows both.
        if (position == 0) {
            nextArrowLayout.setVisibility(View.VISIBLE);

        } else if (position == property.getGalleryUrls().size() - 1) {
            prevArrowLayout.setVisibility(View.VISIBLE);

        } else {
            prevArrowLayout.setVisibility(View.VISIBLE);
            nextArrowLayout.setVisibility(View.VISIBLE);
        }
    }


    // left arrow
    View.OnClickListener prevClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Moves one page back with a smooth scroll; the arrow is hidden on the first page, so
            // it is only shown where a previous page exists.
            photoPager.setCurrentItem(photoPager.getCurrentItem() - 1, true);
        }
    };


    // right arrow
    View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            photoPager.setCurrentItem(photoPager.getCurrentItem() + 1, true);
        }
    };


    // handle clicks on links within the displayed web content:
    // tel: links open the dialer, all others are opened outside the app
    WebViewClient linkClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the description page tries to open is logged in full before it is handed
            // to another app.
            AppUtils.logLongMessage ("Url: " + url);
            Uri target = Uri.parse(url);
            Intent intent;

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            if (url.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(target);

            } else {
                intent = new Intent(Intent.ACTION_VIEW, target);
            }

            // A link that no installed app handles stays unopened.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            // Returning true means the WebView never follows the link itself, so the description
            // page stays loaded whatever was tapped.
            return true;
        }
    };


    // handler for the web progress bar
    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // Values from 0 to 99 keep the bar visible and 100 hides it; onCreate starts it as
            // INVISIBLE before any load.
            if (newProgress < 100) {
                webProgressBar.setVisibility(View.VISIBLE);

            } else {
                webProgressBar.setVisibility(View.GONE);
            }
        }
    };


    // click listener for the gallery label, opens the offer detail
    View.OnClickListener detailsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openOfferDetail();
        }
    };


    // click listener called on when 'like' or 'unlike' property states are clicked
    View.OnClickListener likeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleLike();
        }
    };


    // click listener for when the promotional banner for
    // this property / advertiser is clicked on. This opens
    // the banner link in a browser
    View.OnClickListener bannerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The banner only becomes visible once its bitmap has loaded for a non-null
            // promoBanner, and showProperty hides it again before each reload.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoBanner.getLink()));
            startActivity(intent);
        }
    };


    // listener for hiding the promo banner
    View.OnClickListener hideBannerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hides the banner only until the next showProperty call, which may show it again
            // after a new load.
            bannerContainer.setVisibility(View.GONE);
        }
    };


    // listener for the bottom navigation clicks
    View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // onCreate cleared the selected district from appContext, so it is put back before any
            // of the three destinations opens.
            appContext.setSelectedDistrict(selectedDistrict);

            if (v.getId() == R.id.landing_layout) {
                openDistrictLanding();

            } else if (v.getId() == R.id.locate_layout) {
                openDistrictLocateMe();

            } else if (v.getId() == R.id.merchant_list_layout) {
                openMerchantSearch();
            }
        }
    };


    // listener for third party link on properties that are not active
    View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The link button is only made visible for inactive properties with a non-empty link,
            // and the same check is repeated here.
            if (property != null && property.getLinkUrl() != null
                    && !property.getLinkUrl().isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(property.getLinkUrl()));
                // Request code 1001 makes onActivityResult close this screen when the user comes
                // back from the link.
                startActivityForResult(intent, 1001);
            }
        }
    };


    // find or add the fragments used to load, like and opt out of the property
    private void initFragments() {
        // Each fragment is looked up by tag first so that instances restored after recreation are
        // reused instead of added twice; they are added with no container view, so they have no
        // UI.
        FragmentManager fragmentManager = getSupportFragmentManager();

        detailsFragment = (PropertyDetailsFragment)
                fragmentManager.findFragmentByTag("property_details_fragment");

        if (detailsFragment == null) {
            detailsFragment = new PropertyDetailsFragment();
            fragmentManager.beginTransaction()
                    .add(detailsFragment, "property_details_fragment")
                    .commit();
        }

        optOutFragment = (OptOutFragment)
                fragmentManager.findFragmentByTag("property_optout_fragment");

        if (optOutFragment == null) {
            optOutFragment = new OptOutFragment();
            fragmentManager.beginTransaction()
                    .add(optOutFragment, "property_optout_fragment")
                    .commit();
        }

        likeFragment = (PropertyLikeFragment)
                fragmentManager.findFragmentByTag("property_like_fragment");

        if (likeFragment == null) {
            likeFragment = new PropertyLikeFragment();
            fragmentManager.beginTransaction()
                    .add(likeFragment, "property_like_fragment")
                    .commit();
        }
    }


    // toggle the like state on and send update to server
    private void toggleLike() {
        // Does nothing without a property. Otherwise it shows the progress bar and flips the liked
        // state before the server answers; the button's look only changes in onLikeSuccess.
        // Example: state 1 becomes 0 and sendLike is called; on success the button shows the like
        // text, on error the state goes back to 1.
        if (property == null) {
            return;
        }

        likeProgress.setVisibility(View.VISIBLE);

        if (property.getLikedState() == 1) {
            property.setLikedState(0);

        } else {
            property.setLikedState(1);
        }

        likeFragment.sendLike(property.getId());
    }


    // actions sent to server request callbacks
    @Override
    public void onLikeSuccess(String message, int propertyId) {
        // Reads the state already flipped by toggleLike; message and propertyId are not used to
        // pick the button style.
        likeProgress.setVisibility(View.GONE);

        if (property.getLikedState() == 1) {
            likeButton.setSelected(true);
            likeButton.setText(getResources().getString(R.string.button_unlike));
            likeButton.setTextColor(
                    ContextCompat.getColor(this, R.color.textColorSelection));

        } else {
            likeButton.setSelected(false);
            likeButton.setText(getResources().getString(R.string.button_like));
            likeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorTitle));
        }
    }


    @Override
    public void onLikeError(boolean sessionExpired, String errorMessage, int propertyId) {
        // The button was never restyled by toggleLike, so putting the state back is enough to
        // match the screen again.
        likeProgress.setVisibility(View.GONE);

        // revert back
        if (property.getLikedState() == 1) {
            property.setLikedState(0);

        } else {
            property.setLikedState(1);
        }
    }


    // send the opt out for this property to the server.
    private void submitOptOut() {
        // When offline nothing is sent, and the screen still closes in navigateBack.
        if (!isNetworkAvailable()) {
            return;
        }

        // The numeric id is turned into a string by concatenating it with an empty string.
        optOutFragment.sendOptOut(property.getId() + "");
    }


    /**
     * Safe to call repeatedly: the label, count, link container and banner are reset before each
     * is decided again. A tour takes precedence over promos for the label; for a non-tour property
     * with 3 promos the label reads the gallery text and the count shows "3".
     */
    private void showProperty() {
        Resources res = getResources();

        if (property != null) {
            titleView.setText(property.getName());
            galleryLabel.setVisibility(View.GONE);
            photoCountView.setVisibility(View.GONE);
            applyBackground(property.isActive());
            linkContainer.setVisibility(View.GONE);

            if (property.isActive()) {
                likeButton.setVisibility(View.VISIBLE);

                if (property.getLikedState() == 1) {
                    likeButton.setSelected(true);
                    likeButton.setText(getResources().getString(R.string.button_unlike));
                    likeButton.setTextColor(
                            ContextCompat.getColor(this, R.color.textColorSelection));
                } else {
                    likeButton.setSelected(false);
                    likeButton.setText(getResources().getString(R.string.button_like));
                    likeButton.setTextColor(ContextCompat.getColor(this, R.color.textColorTitle));
                }

            } else {
                // Inactive properties show the third-party link instead of the like button, but
                // only when the link is non-empty.
                if (property.getLinkUrl() != null && !property.getLinkUrl().isEmpty()) {
                    linkContainer.setVisibility(View.VISIBLE);
                }

                likeButton.setVisibility(View.GONE);
            }

            if (property.isTour()) {
                galleryLabel.setVisibility(View.VISIBLE);
                galleryLabel.setText(res.getString(R.string.tour_button));
                galleryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                photoCountView.setVisibility(View.GONE);

            } else if (property.getPromos() != null && property.getPromos().size() > 0) {
                galleryLabel.setVisibility(View.VISIBLE);
                galleryLabel.setText(res.getString(R.string.gallery_button));
                galleryLabel.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.icon_gallery, 0, 0, 0);
                photoCountView.setVisibility(View.VISIBLE);
                photoCountView.setText(String.valueOf(property.getPromos().size()));

            } else {
                galleryLabel.setVisibility(View.GONE);
                photoCountView.setVisibility(View.GONE);
            }

            // setCurrentItem(0) reports no page selection when page 0 is already current, so the
            // dots are drawn directly first.
            updateDots(0);
            photoAdapter.notifyDataSetChanged();
            photoPager.setCurrentItem(0);

            // The description is only loaded when an HTML URL is present and non-empty; otherwise
            // the WebView keeps whatever it showed before.
            if (property.getHtmlUrl() != null && !property.getHtmlUrl().equals("")) {
                descriptionWebView.loadUrl(property.getHtmlUrl());
            }
        }

        // Hidden before each load so an old banner does not stay on screen; it is only shown from
        // onBitmapReady, so a failed load leaves it hidden.
        bannerContainer.setVisibility(View.GONE);
        if (promoBanner != null && promoBanner.getImageUrl() != null
                && !promoBanner.getImageUrl().isEmpty()) {

            GlideImageLoader imageLoader = new GlideImageLoader();
            GlideImageLoader.ImageLoadListener listener =
                    new GlideImageLoader.ImageLoadListener() {

                        @Override
                        public void onDrawableReady(Drawable resource) {            }

                        @Override
                        public void onBitmapReady(Bitmap resource) {
                            bannerContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadFailed() {            }
                    };

            imageLoader.setListener(listener);

            imageLoader.loadImageAsBitmap(this,
                    promoBanner.getImageUrl(), bannerImage, null,
                        ContextCompat.getDrawable(this, R.drawable.ic_launcher));
        }
    }


    // handle server request errors here
    @Override
    public void onError(boolean sessionExpired, String errorMessage) {
        // Hides the progress that onCreate shows before fetching; an expired session is handled
        // before other errors.
        hideProgress();

        // check for session expired error and handle that first
        if (sessionExpired) {
            showSessionExpiredDialog(errorMessage);

        } else {

            // now standard errors should be handled
            showErrorDialog(errorMessage, false);
        }
    }


    // property loaded here
    @Override
    public void onPropertyLoaded(Property loadedProperty, Ad banner) {
        // The fetched property and banner replace the current ones, so any liked state set on the
        // handed-over object is dropped in favour of the loaded one.
        property = loadedProperty;
        promoBanner = banner;
        showProperty();
        hideProgress();
    }

    // show the offer detail screen for this property.
    public void openOfferDetail() {
        // The property is handed to the detail screen through appContext rather than as an intent
        // extra.
        appContext.setSelectedProperty(property);

        Intent intent = new Intent(this, OfferDetailActivity.class);
        startActivity(intent);
    }


    // catch intents from third party link request here
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // if we came back from third party link close out this activity
        if (requestCode == 1001) {
            // Any result from request 1001, whatever its result code, closes this screen and
            // reports 1003 to the caller.
            setResult(1003);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When logged out it returns before setContentView, so no views, fragments or listeners
        // are set up.
        if (isLoggedOut()) {

            return;
        }

        setContentView(R.layout.offers);

        titleView = findViewById(R.id.header_title);
        galleryLabel = findViewById(R.id.property_more_label);
        photoCountView = findViewById(R.id.property_photo_count);
        headerFrame = findViewById(R.id.property_header_frame);
        likeButton = findViewById(R.id.property_like_button);
        likeProgress = findViewById(R.id.property_like_progress);
        photoPager = findViewById(R.id.property_photo_pager);
        prevArrowLayout = findViewById(R.id.progress_back_layout);
        nextArrowLayout = findViewById(R.id.progress_next_layout);
        dotsLayout = findViewById(R.id.progress_dots);
        dividerView = findViewById(R.id.property_bottom_divider);
        bannerContainer = findViewById(
                        R.id.property_banner_layout);
        bannerImage = findViewById(
                R.id.property_banner_image_view);
        TextView bannerHideLabel = findViewById(
                R.id.property_banner_label);
        descriptionWebView = findViewById(R.id.property_web_view);
        webProgressBar = findViewById(R.id.web_view_progress);
        FrameLayout landingLayout = findViewById(R.id.landing_layout);
        FrameLayout locateLayout = findViewById(R.id.locate_layout);
        FrameLayout listLayout = findViewById(R.id.merchant_list_layout);
        linkContainer = findViewById(R.id.property_link_container);
        linkButton = findViewById(R.id.property_button_optout_view);

        // The adapter is attached before the property is known; getCount returns 0 until
        // showProperty notifies it.
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager.setAdapter(photoAdapter);

        applyStatusBarColor(ContextCompat.getColor(this, R.color.bg_gray));
        setupDrawer(true);
        initFragments();

        // A screen recreated after a rotation keeps the selection and property it had.
        Object[] kept = (Object[]) getLastCustomNonConfigurationInstance();

        // get any selection from the previous activity
        selectedDistrict = kept != null ? (District) kept[0] : appContext.getSelectedDistrict();

        // get the property handed over by the previous activity
        property = kept != null ? (Property) kept[1] : appContext.getSelectedProperty();
        // Cleared right after reading so other screens do not pick up a stale selection; a
        // rotation restores both values from the retained array instead.
        appContext.setSelectedDistrict(null);
        appContext.setSelectedProperty(null);

        // setup startup values
        galleryLabel.setVisibility(View.GONE);
        photoCountView.setVisibility(View.GONE);
        webProgressBar.setVisibility(View.INVISIBLE);
        likeButton.setVisibility(View.GONE);
        likeProgress.setVisibility(View.GONE);
        bannerContainer.setVisibility(View.GONE);
        linkContainer.setVisibility(View.GONE);

        // add listeners
        galleryLabel.setOnClickListener(detailsClickListener);
        photoPager.addOnPageChangeListener(pageChangeListener);
        prevArrowLayout.setOnClickListener(prevClickListener);
        nextArrowLayout.setOnClickListener(nextClickListener);
        descriptionWebView.setWebViewClient(linkClient);
        descriptionWebView.setWebChromeClient(chromeClient);
        likeButton.setOnClickListener(likeClickListener);
        bannerImage.setOnClickListener(bannerClickListener);
        bannerHideLabel.setOnClickListener(hideBannerListener);
        landingLayout.setOnClickListener(navClickListener);
        locateLayout.setOnClickListener(navClickListener);
        listLayout.setOnClickListener(navClickListener);
        linkButton.setOnClickListener(linkClickListener);

        // get and show selected property details. Load from intents
        // if not handed via AppContext
        if (property != null) {
            // A handed-over property is shown at once without the progress dialog, and full
            // details are fetched afterwards to refresh it.
            showProperty();
            updateDots(0);

            // reload full detail of property
            detailsFragment.fetchProperty(property.getId(), null);
            
        } else if (!isNetworkAvailable()) {
            // Offline with no property, only the error dialog is shown and nothing is fetched.
            showErrorDialog(getResources().getString(R.string.no_network_error_message),
                    false);

        } else {
            // get property info and display
            int propertyId = getIntent().getIntExtra(
                    "intent_property_id", -1);

            // The background colour comes from the intent flag, active by default, so the header
            // is coloured correctly while the property loads; a missing property id is sent as -1.
            boolean isActive = getIntent().getBooleanExtra(
                    "intent_property_active", true);
            applyBackground(isActive);
            showProgress();

            detailsFragment.fetchProperty(propertyId, null);
        }
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The order must match onCreate's reads: index 0 is the district and index 1 the property.
        return new Object[] {selectedDistrict, property};
    }


    @Override
    public void navigateBack() {

        // While drawerLayout.isDrawerOpen(Gravity.START) holds, only drawerLayout.closeDrawer is called and the screen
        // stays open.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            // An open drawer is closed first, and a later back action leaves the screen.
            drawerLayout.closeDrawer(Gravity.START);

        } else {

            // save off any opt out records and return
            if (property != null) {
                // The opt-out is sent for any property that was shown or loaded, before the screen
                // finishes.
                submitOptOut();
            }

            // clean up and close
            finish();
        }
    }
}
