/*
 * Holds one tour with its stops, geofences, images and media screens. Nested value types describe
 * each stop, geofence, starting point and screen. All three lists are created here, have no
 * setters and are returned live, so they are never null and are filled by changing what the
 * getters return. Some fields have two setters that write one field, such as setId and setTourId,
 * or setVideoUrl and setVideo in Screen and TourStop, so the later call decides the value. Getters
 * such as getName and getTitle, or getImages, getTourImages and getImageUrls, read the same field.
 */
package app.model;

import java.util.ArrayList;

/**
 * A tour with its stops, geofences, starting point and welcome and completion screens.
 * Coordinates, radii and stop numbers are kept as the strings the server sends.
 */
public class Tour {

    private int id;
    private String name;
    private String description;
    private String detailsUrl;
    private String latitude;
    private String longitude;
    private ArrayList<String> images = new ArrayList<String>();
    /**
     * Stops keep the order they were added in; nothing here sorts them by stop number.
     */
    private ArrayList<TourStop> stops = new ArrayList<TourStop>();
    /**
     * Each geofence keeps its own string center and radius, separate from the tour's own latitude
     * and longitude.
     */
    private ArrayList<Geofence> geofences = new ArrayList<Geofence>();
    /**
     * Stays null until setStartingPoint runs, as do both screens below until their setters run.
     */
    private StartingPoint startingPoint;
    private Screen welcomeScreen;
    private Screen completionScreen;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTourId(int tourId) {
        this.id = tourId;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public void setDetailsUrl(String detailsUrl) {
        this.detailsUrl = detailsUrl;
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

    public ArrayList<String> getImages() {
        return images;
    }

    /**
     * Returns the same list object as getImages and getImageUrls.
     */
    public ArrayList<String> getTourImages() {
        return images;
    }

    public ArrayList<String> getImageUrls() {
        return images;
    }

    public ArrayList<TourStop> getStops() {
        return stops;
    }

    public ArrayList<Geofence> getGeofences() {
        return geofences;
    }

    public StartingPoint getStartingPoint() {
        return startingPoint;
    }

    public void setStartingPoint(StartingPoint startingPoint) {
        this.startingPoint = startingPoint;
    }

    public Screen getWelcomeScreen() {
        return welcomeScreen;
    }

    public void setWelcomeScreen(Screen welcomeScreen) {
        this.welcomeScreen = welcomeScreen;
    }

    public Screen getCompletionScreen() {
        return completionScreen;
    }

    public void setCompletionScreen(Screen completionScreen) {
        this.completionScreen = completionScreen;
    }

    /**
     * A welcome or completion screen of a tour or stop: an image, a details page, audio and video.
     */
    public static class Screen {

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

        public String getDetailsUrl() {
            return detailsUrl;
        }

        public void setDetailsUrl(String detailsUrl) {
            this.detailsUrl = detailsUrl;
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

        /**
         * Writes videoUrl, the same field as setVideoUrl.
         */
        public void setVideo(String video) {
            this.videoUrl = video;
        }
    }

    public static class TourStop {

        private int stopId;
        /**
         * Kept as a string, so a text comparison would put "10" before "9".
         */
        private String stopNumber;
        private String stopName;
        private String description;
        private String detailsUrl;
        private String latitude;
        private String longitude;
        private String audio;
        private String videoUrl;
        private ArrayList<String> stopImages = new ArrayList<String>();
        /**
         * Has only a setter here and stays null until that setter runs.
         */
        private Screen completionScreen;

        public int getStopId() {
            return stopId;
        }

        public void setStopId(int stopId) {
            this.stopId = stopId;
        }

        /**
         * Writes stopId, the same field as setStopId; setNumber and setName likewise share fields
         * with setStopNumber and setStopName.
         */
        public void setId(int id) {
            this.stopId = id;
        }

        public void setStopNumber(String stopNumber) {
            this.stopNumber = stopNumber;
        }

        public void setNumber(String number) {
            this.stopNumber = number;
        }

        public String getStopName() {
            return stopName;
        }

        public void setStopName(String stopName) {
            this.stopName = stopName;
        }

        public void setName(String name) {
            this.stopName = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDetailsUrl() {
            return detailsUrl;
        }

        public void setDetailsUrl(String detailsUrl) {
            this.detailsUrl = detailsUrl;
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
         * Returns the raw audio string; it is named getAudio here, while Screen names the same
         * kind of value getAudioUrl.
         */
        public String getAudio() {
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

        public void setVideo(String video) {
            this.videoUrl = video;
        }

        public ArrayList<String> getStopImages() {
            return stopImages;
        }

        /**
         * Returns the same list object as getStopImages.
         */
        public ArrayList<String> getImages() {
            return stopImages;
        }

        public void setCompletionScreen(Screen completionScreen) {
            this.completionScreen = completionScreen;
        }
    }

    /**
     * A circular region of a tour. The id becomes the geofence request id.
     */
    public static class Geofence {

        /**
         * A string id, unlike the int id of the tour itself.
         */
        private String id;
        private String latitude;
        private String longitude;
        /**
         * An unparsed string; callers must convert it to a number and decide how to treat null or
         * text that does not parse.
         */
        private String radius;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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
    }

    /**
     * A latitude and longitude pair written only through these setters; it is a different type
     * from District.StartingPoint.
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
