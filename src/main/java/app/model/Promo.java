/*
 * Holds one promo or event as plain fields, with a live booth list that starts empty and has no
 * setter. Several fields have paired setters that overwrite one field, so the later call wins. The
 * pairs are setId and setPromoId, setTitle and setPromoTitle, setImage and setPromoImage, and
 * setAudio and setPromoAudio. Several getters read a single field under different names, such as
 * getTitle and getName, getImage and getImageUrl, or getStartDate and getDate.
 */
package app.model;

import java.util.ArrayList;

/**
 * A promo (offer) or an event. Dates are kept as the strings the server sends.
 */
public class Promo {

    private int id;
    private int propertyId;
    private String title;
    private String message;
    private String image;
    private String imageThumb;
    private String audio;
    private String videoUrl;
    private String adUrl;
    private String colorCode;
    /**
     * Start and end times are raw strings; nothing here parses or orders them, so an end time
     * earlier than the start time passes through unchanged.
     */
    private String startTime;
    private String endTime;
    private String eventType;
    private String propertyName;
    private String propertyImage;
    private int totalLikes;
    private int totalViews;
    /**
     * Stored as an int, not a boolean; this class gives its values no meaning.
     */
    private int likeStatus;
    private boolean recurring;
    private boolean redeemed;
    /**
     * Created once and never replaced, so getBooths never returns null, and changes made to the
     * returned list change this promo.
     */
    private ArrayList<Booth> booths = new ArrayList<Booth>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPromoId(int promoId) {
        this.id = promoId;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPromoTitle(String promoTitle) {
        this.title = promoTitle;
    }

    /**
     * Returns the message field, which is set through setMessage.
     */
    public String getDescription() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImageUrl() {
        return image;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPromoImage(String promoImage) {
        this.image = promoImage;
    }

    public void setImageThumb(String imageThumb) {
        this.imageThumb = imageThumb;
    }

    public void setPromoImageThumb(String promoImageThumb) {
        this.imageThumb = promoImageThumb;
    }

    public String getAudioUrl() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public void setPromoAudio(String promoAudio) {
        this.audio = promoAudio;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Returns adUrl, which is set through setAdUrl.
     */
    public String getLink() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getColor() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getStartDate() {
        return startTime;
    }

    public String getDate() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndDate() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Returns the property image, not the promo's own image.
     */
    public String getLogo() {
        return propertyImage;
    }

    public void setPropertyImage(String propertyImage) {
        this.propertyImage = propertyImage;
    }

    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public void setTotalViews(int totalViews) {
        this.totalViews = totalViews;
    }

    public void setLikeStatus(int likeStatus) {
        this.likeStatus = likeStatus;
    }

    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public ArrayList<Booth> getBooths() {
        return booths;
    }
}
