package app.model;

/**
 * A beacon region to monitor, known by its identifier (the beacon UUID), which is also the id
 * stored for the region.
 */
public class Beacon {

    private String identifier;

    public String getUuid() {
        return identifier;
    }

    public String getRegionId() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setRegionId(String regionId) {
        this.identifier = regionId;
    }
}
