/*
 * Plain holder for one attraction: setters fill it in, getters read it back, and the image list is
 * changed in place by callers.
 */
package app.model;

import java.util.ArrayList;

/**
 * An attraction of a district. Coordinates are kept as the strings the server sends.
 */
public class Attraction {

    private int id;
    private String name;
    private String description;
    private String phone;
    private String latitude;
    private String longitude;
    private String detailsUrl;
    /**
     * Starts empty and is never replaced, so getImages never returns null and callers add to it
     * directly.
     */
    private ArrayList<String> images = new ArrayList<String>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Alias for setId; both write the same id field, so whichever runs last wins.
     */
    public void setAttractionId(int attractionId) {
        this.id = attractionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Phone is stored but has no getter here.
     */
    public void setPhone(String phone) {
        this.phone = phone;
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

    /**
     * Returns the value passed to setDetailsUrl; there is no separate website field.
     */
    public String getWebsiteUrl() {
        return detailsUrl;
    }

    public void setDetailsUrl(String detailsUrl) {
        this.detailsUrl = detailsUrl;
    }

    public ArrayList<String> getImages() {
        return images;
    }
}
