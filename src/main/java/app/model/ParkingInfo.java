/*
 * Holds one parking place: an id set through setParkingId, a name, and string coordinates that
 * callers must parse.
 */
package app.model;

/**
 * A parking place. Coordinates are kept as the strings the server sends.
 */
public class ParkingInfo {

    private int id;
    private String name;
    private String latitude;
    private String longitude;

    public int getId() {
        return id;
    }

    /**
     * The only way to set the id, which otherwise stays 0.
     */
    public void setParkingId(int parkingId) {
        this.id = parkingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
