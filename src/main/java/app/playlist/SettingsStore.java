/*
 * Wraps the setting table as string key/value lookups and also carries shared state for batched
 * channel-info requests: FetchTask instances increment completedCount, compare it with
 * expectedCount, and then pass items to the activity.
 */
package app.playlist;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import me.sjva.sinaplayer.PlayerActivity;

public class SettingsStore {
    public PlayerActivity activity = null;
    public SQLiteDatabase database = null;
    public int completedCount;
    public int expectedCount;
    public ArrayList<Channel> items;

    public SettingsStore(PlayerActivity activity, SQLiteDatabase database) {
        this.items = null;
        this.expectedCount = 0;
        this.completedCount = 0;
        this.activity = activity;
        this.database = database;
    }

    public String getSetting(String key) {
        Cursor rawQuery = this.database.rawQuery("SELECT setting_value FROM setting WHERE setting_key = ?;", new String[]{key});
        try {
            // Only the first matching row is read; a key with no row gives null.
            if (rawQuery.moveToNext()) {
                return rawQuery.getString(0);
            }
            return null;
        } finally {
            rawQuery.close();
        }
    }

    public void setSetting(String key, String value) {
        // Updates existing rows only, so a key not seeded by DbHelper is silently left unstored.
        this.database.execSQL("UPDATE setting SET setting_value = ? WHERE setting_key = ?;", new String[]{value, key});
    }
}
