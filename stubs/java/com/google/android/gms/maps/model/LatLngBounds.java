// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.LatLngBounds, for running on the Robolectric host.
package com.google.android.gms.maps.model;

/** A latitude/longitude rectangle; it may cross the 180th meridian (southwest.longitude > northeast.longitude). */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Two bounds built from the same corners compare unequal in this stub, which keeps Object's
     * identity equals and hashCode, unlike the SDK class, whose equals compares southwest and
     * northeast.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double longitude = southwest.longitude <= northeast.longitude ? (southwest.longitude + northeast.longitude) / 2
                : (southwest.longitude + northeast.longitude + 360.0) / 2;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, longitude);
    }

    /** Grows the smallest rectangle holding every included point; a new longitude widens the side that adds less. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!(west <= east ? west <= longitude && longitude <= east : west <= longitude || longitude <= east)) {
                if ((west - longitude + 360.0) % 360.0 < (longitude - east + 360.0) % 360.0) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
