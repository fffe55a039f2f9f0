/*
 * Saves and loads beacon region ids in the regions table of the shared AppContext database, one
 * row per region.
 */
package app.location;

import android.content.ContentValues;
import android.database.Cursor;

import com.melleza.core.AppContext;

import java.util.ArrayList;

import app.model.Beacon;

public class RegionStore {

    /**
     * Stores only the region id; other Beacon fields are not kept.
     */
    public void saveRegions(ArrayList<Beacon> regions) {
        for (Beacon region : regions) {
            ContentValues values = new ContentValues();
            values.put("region_id", region.getRegionId());
            AppContext.database.insert("regions", null, values);
        }
    }

    public ArrayList<Beacon> loadRegions() {
        ArrayList<Beacon> regions = new ArrayList<>();
        String selectQuery = "SELECT * FROM regions";
        Cursor cursor = AppContext.database.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Beacon region = new Beacon();
                // Reads column index 1, so the table must keep region_id as its second column.
                region.setRegionId(cursor.getString(1));
                regions.add(region);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        return regions;
    }

}
