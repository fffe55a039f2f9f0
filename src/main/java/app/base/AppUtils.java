/*
 * Static helpers for an Android app: a place-category enum with string labels, dp-to-pixel
 * conversion, date and time reformatting, compact count text, email checking and chunked logging.
 * Both date helpers parse a "yyyy-MM-dd HH:mm:ss" string and return null when parsing fails. None
 * of the helpers keep state between calls.
 */
package app.base;

import android.content.res.Resources;
import android.util.Log;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AppUtils {
    
    public enum PlaceCategory {
        vendor("vendor"), 
        restroom("restroom"),
        entertainment("entertainment"),
        food("food"),
        beverage("beverage"),
        info("info"),
        entrance("entrance"),
        eventParking("event_parking");
        
        private final String label;

        private PlaceCategory(String label) {
            this.label = label;
        }        
        
        @Override
        public String toString() {
            return label;
        }
        
        /**
         * Compares the label with each constant's label in turn, so "event_parking" gives
         * eventParking; null, empty or unmatched labels give null.
         */
        public static PlaceCategory fromLabel(String label) {
            if (label != null && ! label.isEmpty()) {
                return label.equals(vendor.toString()) ? vendor :                 label.equals(restroom.toString()) ? restroom : 
                        label.equals(entertainment.toString()) ? entertainment : label.equals(food.toString()) ? food : 
                        label.equals(beverage.toString()) ? beverage : label.equals(info.toString()) ? info : 
                        label.equals(entrance.toString()) ? entrance : label.equals(eventParking.toString()) ? eventParking : null; 
            }            
            return null;
        }
    }
    
    public static float dpToPx(final Resources resources, float dp){
        // The added 0.5 makes a later cast to int round to nearest instead of down: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so the cast yields 5.
        return dp * resources.getDisplayMetrics().density + 0.5f;
    }
    
    /**
     * Reformats to month/day/year with a four-digit year; a null or unparsable input is caught and
     * null is returned.
     */
    public static String formatDateUs(String dateString) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        
        String formatted = null;
        
        try {
            Date date = inputFormat.parse(dateString);

            formatted = outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return formatted;
    }
    
    public static String formatTime12Hour(String dateString) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aaa", Locale.getDefault());
        
        String formatted = null;
        
        try {
            Date date = inputFormat.parse(dateString);

            formatted = outputFormat.format(date);
            // Locales that write the day-period marker as "a.m." or "p.m." are brought to "AM" and
            // "PM".
            formatted = formatted.replaceAll("a.m.", "AM");
            formatted = formatted.replaceAll("p.m.", "PM");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return formatted;
    }
    
    /**
     * Counts below 10 get a leading zero (7 gives "07"), counts up to 9999 stay plain, and larger
     * ones are cut to whole thousands with "k" (12345 gives "12k").
     */
    public static String formatCount(int count) {
        if (count < 10) {
            return "0" + count;
        }
        
        if (count < 10000) {
            return String.valueOf(count);
        }
        
        return (count / 1000) + "k";
    }
    
    public static boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    
    /**
     * Logs at error level under tag "DEBUG" in pieces of at most 4000 characters, recursing on the
     * rest, so 9000 characters go out as 4000, 4000 and 1000; an OutOfMemoryError while building a
     * piece is printed instead of thrown.
     */
    public static void logLongMessage(String message) {
        if (message.length() > 4000) {
            try {
                Log.e("DEBUG", "DEBUG " + message.substring(0, 4000));
                logLongMessage(message.substring(4000));
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }            
        } else {
            try {
                Log.e("DEBUG", "DEBUG " + message);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }            
        }
    }
    
}
