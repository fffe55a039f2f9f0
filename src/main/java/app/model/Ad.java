/*
 * Holds one banner's fields as set from server data. Readers get only the link and the image URL;
 * the other fields have setters only.
 */
package app.model;

/**
 * The promotional banner sent with property responses.
 */
public class Ad {

    private int promoId;
    private String promoTitle;
    private String adUrl;
    private String message;
    private String promoImage;
    private String startTime;
    private String endTime;

    public void setPromoId(int promoId) {
        this.promoId = promoId;
    }

    public void setPromoTitle(String promoTitle) {
        this.promoTitle = promoTitle;
    }

    /**
     * Returns the value stored by setAdUrl; there is no separate link field.
     */
    public String getLink() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the value stored by setPromoImage.
     */
    public String getImageUrl() {
        return promoImage;
    }

    public void setPromoImage(String promoImage) {
        this.promoImage = promoImage;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
