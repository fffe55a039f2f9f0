/*
 * Holds one district as plain fields filled through setters and read through getters. Two nested
 * value types carry its welcome, completion and starting-point data. Several fields have two
 * setters that write the same field, such as setId and setDistrictId, so when both are called the
 * later call decides the value. Some getters expose a field under another name, such as getImage
 * for the logo and getEventsUrl for the external event URL. The two lists start empty and have no
 * setters, so they are filled through their getters, and those getters never return null.
 */
package app.model;

import java.util.ArrayList;

/**
 * A district, parsed from the district endpoints. Coordinates and radius are kept as the strings
 * the server sends.
 */
public class District {

    /**
     * Stays 0 until setId or setDistrictId runs; both overwrite this same value.
     */
    private int id;
    private String name;
    private String description;
    private String logo;
    private String logoThumb;
    private String welcomeMessage;
    private String state;
    private String detailsUrl;
    private String about;
    private String rules;
    private String prizes;
    private String register;
    private String districtType;
    private String externalEventUrl;
    /**
     * Read back only through isInviteEnabled, so a district never given this flag reports false.
     */
    private boolean showLearnMore;
    /**
     * The count fields default to 0 when never set, so readers cannot tell a zero count from a
     * missing one.
     */
    private int experienceCount;
    private int eventCount;
    private int recentEventCount;
    private int offersCount;
    private int attractionCount;
    private int businessCount;
    private int parkingCount;
    private int tourCount;
    private int contestDistrictCount;
    private int contestParticipantsCount;
    private int totalVisits;
    private int totalLikes;
    private int propertyCount;
    private int promoCount;
    /**
     * Latitude, longitude and radius are raw strings that start as null; callers must parse them
     * and handle null or text that is not a number.
     */
    private String latitude;
    private String longitude;
    private String radius;
    /**
     * Created once here and never replaced, so getDistrictImages and getImageUrls hand out this
     * one live list, and a change made through either shows in both.
     */
    private ArrayList<String> districtImages = new ArrayList<String>();
    private ArrayList<Category> categories = new ArrayList<Category>();
    /**
     * Both screens stay null until set, so callers of getWelcomeScreen and getCompletionScreen
     * must expect null.
     */
    private MediaScreen welcomeScreen;
    private MediaScreen completionScreen;
    private StartingPoint startingPoint;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes the same field as setId.
     */
    public void setDistrictId(int districtId) {
        this.id = districtId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDistrictName(String districtName) {
        this.name = districtName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistrictDescription(String districtDescription) {
        this.description = districtDescription;
    }

    /**
     * Returns the logo field, not an entry of districtImages.
     */
    public String getImage() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setDistrictLogo(String districtLogo) {
        this.logo = districtLogo;
    }

    public void setLogoThumb(String logoThumb) {
        this.logoThumb = logoThumb;
    }

    public void setWelcomeMessage(String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public void setDetailsUrl(String detailsUrl) {
        this.detailsUrl = detailsUrl;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public String getPrizes() {
        return prizes;
    }

    public void setPrizes(String prizes) {
        this.prizes = prizes;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public void setDistrictType(String districtType) {
        this.districtType = districtType;
    }

    /**
     * Returns externalEventUrl, which is set through setExternalEventUrl.
     */
    public String getEventsUrl() {
        return externalEventUrl;
    }

    public void setExternalEventUrl(String externalEventUrl) {
        this.externalEventUrl = externalEventUrl;
    }

    /**
     * Reports the showLearnMore flag under another name.
     */
    public boolean isInviteEnabled() {
        return showLearnMore;
    }

    public void setShowLearnMore(boolean showLearnMore) {
        this.showLearnMore = showLearnMore;
    }

    public void setExperienceCount(int experienceCount) {
        this.experienceCount = experienceCount;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    /**
     * Returns recentEventCount, which is set through setRecentEventCount.
     */
    public int getNewEventsCount() {
        return recentEventCount;
    }

    public void setRecentEventCount(int recentEventCount) {
        this.recentEventCount = recentEventCount;
    }

    public int getOffersCount() {
        return offersCount;
    }

    public void setOffersCount(int offersCount) {
        this.offersCount = offersCount;
    }

    public int getAttractionCount() {
        return attractionCount;
    }

    public void setAttractionCount(int attractionCount) {
        this.attractionCount = attractionCount;
    }

    public int getBusinessCount() {
        return businessCount;
    }

    public void setBusinessCount(int businessCount) {
        this.businessCount = businessCount;
    }

    public int getParkingCount() {
        return parkingCount;
    }

    public void setParkingCount(int parkingCount) {
        this.parkingCount = parkingCount;
    }

    public int getTourCount() {
        return tourCount;
    }

    public void setTourCount(int tourCount) {
        this.tourCount = tourCount;
    }

    public int getContestDistrictCount() {
        return contestDistrictCount;
    }

    public void setContestDistrictCount(int contestDistrictCount) {
        this.contestDistrictCount = contestDistrictCount;
    }

    public void setContestParticipantsCount(int contestParticipantsCount) {
        this.contestParticipantsCount = contestParticipantsCount;
    }

    public void setTotalVisits(int totalVisits) {
        this.totalVisits = totalVisits;
    }

    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public void setPropertyCount(int propertyCount) {
        this.propertyCount = propertyCount;
    }

    public void setPromoCount(int promoCount) {
        this.promoCount = promoCount;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    /**
     * Returns the same list object as getImageUrls.
     */
    public ArrayList<String> getDistrictImages() {
        return districtImages;
    }

    public ArrayList<String> getImageUrls() {
        return districtImages;
    }

    /**
     * Returns the live list, which is never null; categories are added by changing the returned
     * list.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    public MediaScreen getWelcomeScreen() {
        return welcomeScreen;
    }

    public void setWelcomeScreen(MediaScreen welcomeScreen) {
        this.welcomeScreen = welcomeScreen;
    }

    public MediaScreen getCompletionScreen() {
        return completionScreen;
    }

    public void setCompletionScreen(MediaScreen completionScreen) {
        this.completionScreen = completionScreen;
    }

    public void setStartingPoint(StartingPoint startingPoint) {
        this.startingPoint = startingPoint;
    }

    /**
     * A welcome or completion screen of a contest district: an image, a details page, audio and
     * video.
     */
    public static class MediaScreen {

        private String imageUrl;
        private String detailsUrl;
        private String audio;
        private String videoUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Returns detailsUrl, which is set through setDetailsUrl.
         */
        public String getWebUrl() {
            return detailsUrl;
        }

        public void setDetailsUrl(String detailsUrl) {
            this.detailsUrl = detailsUrl;
        }

        /**
         * Returns the audio field exactly as setAudio stored it.
         */
        public String getAudioUrl() {
            return audio;
        }

        public void setAudio(String audio) {
            this.audio = audio;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }
    }

    /**
     * A latitude and longitude pair, kept as strings and written only through these setters.
     */
    public static class StartingPoint {

        private String latitude;
        private String longitude;

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }
    }
}
