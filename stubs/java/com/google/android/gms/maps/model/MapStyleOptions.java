// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.MapStyleOptions, for running on the Robolectric host.
package com.google.android.gms.maps.model;

/**
 * Styling JSON for a map. Like the real class the constructor only keeps the text; it is parsed
 * when GoogleMap.setMapStyle applies it, which returns false for JSON it cannot parse.
 */
public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        if (json == null) {
            throw new NullPointerException("json must not be null");
        }
        this.json = json;
    }

    /** The styling JSON as given (the real class keeps it hidden; GoogleMap reads it here). */
    public String getJson() {
        return json;
    }
}
