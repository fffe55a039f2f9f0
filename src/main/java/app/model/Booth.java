/*
 * Holds one booth as set from server data. Only the booth number text and the business name can be
 * read back; category, coordinates, label, vendor name and raw booth number have setters only.
 */
package app.model;

import app.base.AppUtils;

/**
 * A booth of an event's exhibition catalogue. Coordinates are kept as the strings the server
 * sends.
 */
public class Booth {

    private AppUtils.PlaceCategory category;
    private String latitude;
    private String longitude;
    private String label;
    private String vendorName;
    private String boothNumber;
    private String boothNumberText;
    private String businessName;

    public void setCategory(AppUtils.PlaceCategory category) {
        this.category = category;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setBoothNumber(String boothNumber) {
        this.boothNumber = boothNumber;
    }

    /**
     * Set on its own by setBoothNumberText and not derived from boothNumber.
     */
    public String getBoothNumberText() {
        return boothNumberText;
    }

    public void setBoothNumberText(String boothNumberText) {
        this.boothNumberText = boothNumberText;
    }

    /**
     * Returns businessName, not vendorName or label, so only setBusinessName affects this value.
     */
    public String getName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }
}
