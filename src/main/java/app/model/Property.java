/*
 * Holds one property with its contact, opening-hour, location and media fields, plus two live
 * lists for images and promos. Many values can be written through two setters that share a field,
 * such as setLikedState and setLikeStatus or setOfferCount and setPromoCount, so the later call
 * decides the value. Several getters read a single field under different names: getLogo, getImage
 * and getImageUrl all return the logo, and isActive and isFeatured both return the participating
 * flag. The lists start empty, have no setters and are returned live, so they are never null and
 * are filled by changing what the getters return.
 */
package app.model;

import java.util.ArrayList;

/**
 * A property (merchant or place) with its promos. A participating property is an active one; the
 * merchant list shows those first, as featured. Coordinates are kept as the strings the server
 * sends.
 */
public class Property {

    private int id;
    private String propertyType;
    private String name;
    private String colorCode;
    private String category;
    private String address1;
    private String address2;
    private String city;
    private String description;
    private String logo;
    private String logoThumb;
    private String website;
    private String phone;
    private String detailsUrl;
    private String claimUrl;
    private String audio;
    private String videoUrl;
    /**
     * The stop number, the opening and closing times and the coordinates stay as raw strings;
     * nothing here parses or checks them.
     */
    private String stopNumber;
    private String weekdayOpeningTime;
    private String weekdayClosingTime;
    private String weekendOpeningTime;
    private String weekendClosingTime;
    private String latitude;
    private String longitude;
    private int totalLikes;
    /**
     * Shared by getLikedState, setLikedState and setLikeStatus.
     */
    private int likeStatus;
    private int promoCount;
    private boolean tour;
    /**
     * The single flag behind both isActive and isFeatured, so a property is either both or
     * neither.
     */
    private boolean participating;
    /**
     * Four getters return this same list, so an image added through getGalleryUrls also shows in
     * getImages.
     */
    private ArrayList<String> images = new ArrayList<String>();
    private ArrayList<Promo> promos = new ArrayList<Promo>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPropertyId(int propertyId) {
        this.id = propertyId;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    /**
     * Writes propertyType, the same field as setPropertyType.
     */
    public void setType(String type) {
        this.propertyType = type;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPropertyName(String propertyName) {
        this.name = propertyName;
    }

    public String getColor() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns only the first address line; address2 and city are not included.
     */
    public String getSubtitle() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogo() {
        return logo;
    }

    public String getImage() {
        return logo;
    }

    public String getImageUrl() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getThumbnailUrl() {
        return logoThumb;
    }

    public void setLogoThumb(String logoThumb) {
        this.logoThumb = logoThumb;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Both getHtmlUrl and getWebUrl return detailsUrl.
     */
    public String getHtmlUrl() {
        return detailsUrl;
    }

    public String getWebUrl() {
        return detailsUrl;
    }

    public void setDetailsUrl(String detailsUrl) {
        this.detailsUrl = detailsUrl;
    }

    public void setPropertyDetailsUrl(String propertyDetailsUrl) {
        this.detailsUrl = propertyDetailsUrl;
    }

    /**
     * Returns claimUrl, which is set through setClaimUrl.
     */
    public String getLinkUrl() {
        return claimUrl;
    }

    public void setClaimUrl(String claimUrl) {
        this.claimUrl = claimUrl;
    }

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

    public void setStopNumber(String stopNumber) {
        this.stopNumber = stopNumber;
    }

    public void setWeekdayOpeningTime(String weekdayOpeningTime) {
        this.weekdayOpeningTime = weekdayOpeningTime;
    }

    public void setWeekdayClosingTime(String weekdayClosingTime) {
        this.weekdayClosingTime = weekdayClosingTime;
    }

    public void setWeekendOpeningTime(String weekendOpeningTime) {
        this.weekendOpeningTime = weekendOpeningTime;
    }

    public void setWeekendClosingTime(String weekendClosingTime) {
        this.weekendClosingTime = weekendClosingTime;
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

    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    /**
     * Writes totalLikes, the same field as setTotalLikes.
     */
    public void setTotalLike(int totalLike) {
        this.totalLikes = totalLike;
    }

    public int getLikedState() {
        return likeStatus;
    }

    public void setLikedState(int likedState) {
        this.likeStatus = likedState;
    }

    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    /**
     * Returns the same value as getPromoCount.
     */
    public int getOfferCount() {
        return promoCount;
    }

    /**
     * The promo count, shown as the count label of a featured merchant.
     */
    public int getPromoCount() {
        return promoCount;
    }

    public void setOfferCount(int offerCount) {
        this.promoCount = offerCount;
    }

    public void setPromoCount(int promoCount) {
        this.promoCount = promoCount;
    }

    public boolean isTour() {
        return tour;
    }

    public void setTour(boolean tour) {
        this.tour = tour;
    }

    public boolean isActive() {
        return participating;
    }

    public boolean isFeatured() {
        return participating;
    }

    public void setParticipating(boolean participating) {
        this.participating = participating;
    }

    /**
     * The logo first, then the additional images.
     */
    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<String> getAdditionalImages() {
        return images;
    }

    public ArrayList<String> getGalleryUrls() {
        return images;
    }

    public ArrayList<String> getImageUrls() {
        return images;
    }

    public ArrayList<Promo> getPromos() {
        return promos;
    }

    /**
     * Returns the same promos list object as getPromos.
     */
    public ArrayList<Promo> getDetailItems() {
        return promos;
    }
}
