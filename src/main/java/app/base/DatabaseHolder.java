/*
 * Wraps a DatabaseHelper and keeps one writable database handle; openDatabase must run before
 * getDatabase, which returns null until then.
 */
package app.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHolder {
    
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public DatabaseHolder(Context context) {
        helper = new DatabaseHelper(context);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void openDatabase() {
        database = helper.getWritableDatabase();
    }
    
}
