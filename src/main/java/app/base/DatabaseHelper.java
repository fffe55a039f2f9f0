/*
 * Defines the app's SQLite schema: an images table holding a URL and binary image data, and a
 * regions table holding a region id string, both created the first time the database file is
 * opened.
 */
package app.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "melleza.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which here leaves the tables as
     * they are.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    private void createTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE images (_id INTEGER NOT NULL PRIMARY KEY, image_url VARCHAR(45), image BLOB)");
        database.execSQL("CREATE TABLE regions (_id INTEGER NOT NULL PRIMARY KEY, region_id VARCHAR(100))");
    }    

    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
}
