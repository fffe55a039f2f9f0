/*
 * Opens the app's private preferences file under one fixed name for every caller.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("melleza_preferences", Context.MODE_PRIVATE);
    }
}
